/**
 * A band of one colour across the screen.
 */
public final class Bar {
    public int color;
    public int height;

    public Bar(int color, int height) {
        this.color = color;
        this.height = height;
    }

    public final void draw(Graphics2 g, int x, int y) {
        g.setColor(color);
        // The band always spans the full screen width from x.
        g.fillRect(x, y, GameEngine.getCurrent().screenWidth, height);
    }
}
