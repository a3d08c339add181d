/*
 * Shows a title line and a block of word-wrapped text read from a world file, over an optional
 * filled background, paging the text with up and down game actions. load sets the font, arrow caps
 * and color, then the text. configure derives page size and maximum scroll from the screen height,
 * and draw lays out title, text and arrows using the same height arithmetic as availableHeight.
 * Arrows appear only when both cap sprites are set.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Draws scrolling text, with optional up/down arrows.
 */
public final class ScrollPanel {
    private Font font;
    private TextBuilder text = new TextBuilder();
    private TextBuilder title = new TextBuilder();
    private int color;

    private int scrollOffset;
    private int maxScroll;
    private int pageSize;

    private Sprite leftCap;
    private Sprite rightCap;
    private int alignment;

    public final void load(Font font, Sprite sprL,
                     Sprite sprR, String path, String title, int bkgColor)
    {
        // configure runs before the text is read so the font and caps are in place; setText then
        // runs configure again to recompute maxScroll for the new text.
        configure(font, sprL, sprR, bkgColor);
        setTitle(title);

        // load
        Buffer buffer = GameEngine.getCurrent().world.find(path);
        if (buffer == null) {
            GameEngine.fatal("Could not find file in FGForm.init()");
            return;
        }

        // set text
        TextBuilder builder = new TextBuilder(buffer);
        setText(builder.value);

        // set alignment
        alignment = 0;
    }

    public final void reset() {
        // After reset the font is null, so load must run again before draw or configure, which
        // both read it.
        title.value = "";
        text.value = "";
        font = null;
        leftCap = null;
        rightCap = null;
        color = 0;
    }

    private void setTitle(String str) {
        title.value = str;
    }

    private void setText(String str) {
        text.value = str;
        configure(font, leftCap, rightCap, color);
    }

    private void configure(Font f, Sprite left, Sprite right,
                                         int bkgColor)
    {
        font = f;
        leftCap = left;
        rightCap = right;
        color = bkgColor;
        scrollOffset = 0;
        // pageSize is how many lines fit in the text area, and maxScroll is the first line of the
        // last full page, never below 0. For example, a 130-pixel area with line height 12 and
        // margin 2 gives 130 / 14 = 9 lines; 20 wrapped lines then give maxScroll 11, while 5
        // lines give 0.
        pageSize = availableHeight() / (font.lineHeight + font.margin);
        maxScroll = font.countLines(text.value, panelWidth()) - pageSize;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
    }

    private static int panelWidth() {
        // Leaves 2 pixels on each side, matching the x of 2 where draw starts the text.
        return GameEngine.getCurrent().screenWidth - 4;
    }

    public final void draw(Graphics2 graphics) {
        // prepare to draw
        int width = GameEngine.getCurrent().screenWidth;
        int height = GameEngine.getCurrent().screenHeight;
        boolean canScroll = false;
        if ((leftCap != null) && (rightCap != null)) {
            canScroll = true;
        }
        // The color 0xFF00FF skips the fill, so whatever is beneath shows through.
        if (color != 0xFF00FF) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, width, height);
        }
        int textY = font.margin;
        // Text starts one title line down, at margin + lineHeight + margin, the same amount
        // availableHeight subtracts.
        int lineHeight = textY + font.lineHeight + font.margin;
        int capSize = 0;
        if (canScroll) {
            capSize = leftCap.getHeight();
            if (rightCap.getHeight() > capSize) {
                capSize = rightCap.getHeight();
            }
            capSize += 2;
        }
        int limitY = height - capSize;

        // draw title
        font.align = 2;
        font.draw(graphics, title.value, width / 2, textY);
        font.align = 0;

        // draw text
        font.align = alignment;
        font.drawWrapped(graphics, text.value, 2, lineHeight, panelWidth(), availableHeight(), scrollOffset);
        font.align = 0;

        // draw buttons
        if (canScroll) {
            boolean pageUp = false;
            boolean pageDown = false;
            if (scrollOffset > 0) {
                pageUp = true;
            }
            if (scrollOffset < maxScroll) {
                pageDown = true;
            }
            int contentWidth = 0;
            if (pageDown && pageUp) {
                contentWidth = leftCap.getWidth() + rightCap.getWidth();
            } else if (pageDown) {
                contentWidth = rightCap.getWidth();
            } else if (pageUp) {
                contentWidth = leftCap.getWidth();
            }
            // The visible arrows are centered as one group along the bottom band, and each is
            // centered vertically in it. For example, a screen 128 wide with both 8-pixel caps
            // shown gives x 56 for the up arrow and 64 for the down arrow.
            int x = (width - contentWidth) / 2;
            if (pageUp) {
                int y = limitY + ((capSize - leftCap.getHeight()) / 2);
                leftCap.draw(graphics, x, y);
                x += leftCap.getWidth();
            }
            if (pageDown) {
                int y = limitY + ((capSize - rightCap.getHeight()) / 2);
                rightCap.draw(graphics, x, y);
            }
        }
    }

    public final void handleKey(int keyCode) {
        // Canvas.UP and Canvas.DOWN are game action constants, so keyCode is compared against game
        // actions.
        if (keyCode == Canvas.DOWN) {
            pageDown();
        } else if (keyCode == Canvas.UP) {
            pageUp();
        }
    }

    private void pageDown() {
        // The net effect moves a whole page: from 0 with pageSize 9 and maxScroll 11, one call
        // gives 9 and the next clamps to 11.
        scrollOffset += pageSize - 1;
        scrollOffset++;
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    private void pageUp() {
        // Mirrors pageDown, moving back pageSize lines and stopping at 0.
        scrollOffset -= pageSize - 1;
        scrollOffset--;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private int availableHeight() {
        // Height left for text: screen height minus the arrow band (tallest cap plus 2, or 0
        // without arrows) minus one title line.
        int height = GameEngine.getCurrent().screenHeight;
        boolean canScroll = false;
        if ((leftCap != null) && (rightCap != null)) {
            canScroll = true;
        }
        int lineHeight = font.margin + font.lineHeight + font.margin;
        int capSize = 0;
        if (canScroll) {
            capSize = leftCap.getHeight();
            if (rightCap.getHeight() > capSize) {
                capSize = rightCap.getHeight();
            }
            capSize += 2;
        }
        int limitY = height - capSize;
        return limitY - lineHeight;
    }
}
