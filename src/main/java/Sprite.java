import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of the game's art.
 */
public final class Sprite {
    public Image image;

    public Sprite(Image image) {
        this.image = image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final void draw(Graphics2 g, int x, int y) {
        // x, y is the image's top-left corner.
        g.graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the image mirrored left to right.
     */
    public final void drawAlt(Graphics2 g, int x, int y) {
        // The mirrored image covers the same box as draw, x to x + width.
        g.graphics.drawRegion(image, 0, 0, getWidth(), getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
