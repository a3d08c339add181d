import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One string built up piece by piece.
 */
public final class TextBuilder {
    public String value = "";

    public TextBuilder() {
    }

    /**
     * The text of a file, read as UTF-8.
     */
    public TextBuilder(Buffer buffer) {
        try {
            value = new String(buffer.data, 0, buffer.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is unsupported, the bytes are read in the platform's default encoding.
            value = new String(buffer.data, 0, buffer.length);
        }
    }

    public final void append(String s) {
        // Each append builds a new string.
        value = value + s;
    }

    public final void append(int i) {
        value = value + i;
    }

    public final void append(TextBuilder other) {
        value = value + other.value;
    }

    public final void set(TextBuilder other) {
        // The same String object is shared, which is harmless since strings cannot change.
        value = other.value;
    }

    public final int length() {
        return value.length();
    }

    /**
     * The non-empty parts of s between separators.
     */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Empty parts are dropped: "a,,b," gives "a" and "b". An empty s gives an empty array.
        while (start < s.length()) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            if (end > start) {
                parts.addElement(s.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static boolean equalsText(String a, String b) {
        // null equals only null.
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
