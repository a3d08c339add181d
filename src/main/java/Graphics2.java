import javax.microedition.lcdui.Graphics;

/**
 * The drawing context handed to every screen; wraps the lcdui Graphics of the current frame.
 */
public final class Graphics2 {
    /**
     * This is set to the frame's Graphics before any drawing; every call goes through it.
     */
    public Graphics graphics;

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }
}
