import java.util.Vector;

/**
 * Named places read from a .lyt file, one a line: "name x y [file.png]". width and height span
 * the loaded images; the selected place is left out of draw(g, x, y).
 */
public class Layout {
    public int width;
    public int height;
    private Vector names = new Vector();
    private Vector places = new Vector();
    private Vector files = new Vector();
    private Vector sprites = new Vector();
    private String selected;

    public final void load(String name) {
        // Loading again replaces every place rather than adding to them.
        clear();
        Buffer buffer = GameEngine.getCurrent().world.find(name);
        if (buffer == null) {
            // When the file is missing, the layout stays empty after the fatal report.
            GameEngine.fatal("Could not find layout " + name);
            return;
        }
        String[] lines = TextBuilder.split(new TextBuilder(buffer).value, '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] parts = TextBuilder.split(lines[i].trim(), ' ');
            // A line of fewer than two parts is skipped. y defaults to 0 and the image file is
            // optional. A non-numeric x or y throws NumberFormatException.
            if (parts.length >= 2) {
                names.addElement(parts[0]);
                int y = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                places.addElement(new int[] {Integer.parseInt(parts[1]), y});
                files.addElement(parts.length > 3 ? parts[3] : null);
                // The four vectors stay parallel: one index is one place. Sprites are filled in by
                // loadResources.
                sprites.addElement(null);
            }
        }
    }

    public final void select(String name) {
        selected = name;
    }

    public final void requestResources(AssetLoader loader) {
        for (int i = 0; i < files.size(); i++) {
            if (files.elementAt(i) != null) {
                loader.request((String) files.elementAt(i));
            }
        }
    }

    public final void loadResources(AssetLoader loader) {
        // width and height are the furthest right and bottom edges of the images, measured from
        // the origin. For example, an image of 20x8 at (10, 4) makes them at least 30 and 12.
        width = 0;
        height = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.elementAt(i) != null) {
                Sprite sprite = loader.getSprite((String) files.elementAt(i));
                sprites.setElementAt(sprite, i);
                int[] place = (int[]) places.elementAt(i);
                width = Math.max(width, place[0] + sprite.getWidth());
                height = Math.max(height, place[1] + sprite.getHeight());
            }
        }
    }

    private int[] place(String name) {
        int i = names.indexOf(name);
        // An unknown name gives (0, 0). With duplicate names the first one wins.
        return i < 0 ? new int[2] : (int[]) places.elementAt(i);
    }

    public final int getX(String name) {
        return place(name)[0];
    }

    public final int getY(String name) {
        return place(name)[1];
    }

    public final int getInt(String name) {
        // This reads a place used as a single number from its x.
        return getX(name);
    }

    public final Sprite findSprite(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : (Sprite) sprites.elementAt(i);
    }

    public final void draw(Graphics2 g, int x, int y) {
        for (int i = 0; i < names.size(); i++) {
            // With no place selected (null), every place is drawn.
            if (!names.elementAt(i).equals(selected)) {
                draw(g, (Sprite) sprites.elementAt(i), (String) names.elementAt(i), x, y);
            }
        }
    }

    /**
     * Draws sprite at the named place of the layout drawn at x, y.
     */
    public final void draw(Graphics2 g, Sprite sprite, String name, int x, int y) {
        if (sprite != null) {
            sprite.draw(g, x + getX(name), y + getY(name));
        }
    }

    public final void clear() {
        names.removeAllElements();
        places.removeAllElements();
        files.removeAllElements();
        sprites.removeAllElements();
        width = 0;
        height = 0;
    }
}
