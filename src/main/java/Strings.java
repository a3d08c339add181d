import java.util.Hashtable;

/**
 * The texts of one language, read from a file of KEY=text lines ("\n" in a text breaks the line).
 */
public final class Strings {
    private Hashtable texts = new Hashtable();

    public final void load(Buffer buffer) {
        // Loading replaces every text of the previous language.
        texts.clear();
        String[] lines = TextBuilder.split(new TextBuilder(buffer).value, '\n');
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            int eq = line.indexOf('=');
            // A line with no '=', or with '=' first (an empty key), is skipped.
            if (eq > 0) {
                StringBuffer text = new StringBuffer(line.substring(eq + 1).trim());
                // Working backwards keeps the indices not yet checked in place after a deletion.
                // Each backslash followed by n becomes one newline.
                for (int i = text.length() - 2; i >= 0; i--) {
                    if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                        text.deleteCharAt(i + 1);
                        text.setCharAt(i, '\n');
                    }
                }
                // A later line with the same key replaces the earlier one.
                texts.put(line.substring(0, eq).trim(), text.toString());
            }
        }
    }

    /**
     * The text for key, or the key itself when the language has none.
     */
    public final String get(String key) {
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }
}
