import java.util.Vector;

/**
 * Text drawn with a system font. align: 0 left, 1 right, 2 centre (at x, or within a width).
 */
public final class Font {
    public javax.microedition.lcdui.Font face;
    public int color;
    public int lineHeight;
    public int margin = 1;
    public int spacing = 2;
    public int align;

    public Font(int style, int size, int color) {
        face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
        lineHeight = face.getHeight();
    }

    public final int measure(String s) {
        return face.stringWidth(s);
    }

    /**
     * The height of s wrapped to width w.
     */
    public final int measure(String s, int w) {
        // Each wrapped line takes lineHeight plus margin. For example, 3 lines at lineHeight 12
        // and margin 1 give 39.
        return countLines(s, w) * (lineHeight + margin);
    }

    public final int countLines(String s, int w) {
        return wrap(s, w).size();
    }

    public final void draw(Graphics2 g, String s, int x, int y) {
        // Align 1 makes the text end at x, and align 2 centres it on x.
        if (align == 1) {
            x -= measure(s);
        } else if (align == 2) {
            x -= measure(s) / 2;
        }
        g.graphics.setFont(face);
        g.setColor(color);
        g.graphics.drawString(s, x, y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
    }

    public final void draw(Graphics2 g, String s, int x, int y, int w) {
        // The height passed is one no text reaches, so every line from the first on is drawn.
        drawWrapped(g, s, x, y, w, Integer.MAX_VALUE / 2, 0);
    }

    /**
     * Draws the lines of s wrapped to width w, from line firstLine on, as many as fit in h.
     */
    public final void drawWrapped(Graphics2 g, String s, int x, int y, int w, int h, int firstLine) {
        Vector lines = wrap(s, w);
        int lineX = x;
        if (align == 1) {
            lineX = x + w;
        } else if (align == 2) {
            lineX = x + w / 2;
        }
        // Drawing stops at the first line whose full row would pass h. Lines are counted from
        // firstLine, not from 0.
        for (int i = firstLine; i < lines.size() && (i - firstLine + 1) * (lineHeight + margin) <= h; i++) {
            draw(g, (String) lines.elementAt(i), lineX, y + (i - firstLine) * (lineHeight + margin));
        }
    }

    /**
     * Splits s at its line breaks and between words so that each line fits in w.
     */
    private Vector wrap(String s, int w) {
        Vector lines = new Vector();
        int start = 0;
        // The test is <= so that an empty string still gives one empty line. A trailing '\n'
        // likewise adds an empty line: "a\n" gives "a" and "".
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = "";
            int pos = start;
            // The test is <= so the last word before a break is taken even when it is empty.
            while (pos <= end) {
                int space = s.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = s.substring(pos, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word only moves to a new line when the current line holds something. A single
                // word wider than w stays whole on its own line.
                if (line.length() > 0 && measure(joined) > w) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                pos = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }
}
