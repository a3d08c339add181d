import java.io.UnsupportedEncodingException;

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
            value = new String(buffer.data, 0, buffer.length);
        }
    }

    public final void append(String s) {
        value = value + s;
    }

    public final void append(int i) {
        value = value + i;
    }

    public final void append(TextBuilder other) {
        value = value + other.value;
    }

    public final void appendInt(int i) {
        append(i);
    }

    public final void addText(String s) {
        append(s);
    }

    public final void set(TextBuilder other) {
        value = other.value;
    }

    public final int length() {
        return value.length();
    }

    public static boolean equalsText(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
