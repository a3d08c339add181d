import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads the PNG files the screens ask for, each once, from the jar.
 */
public final class AssetLoader {
    private Vector requested = new Vector();
    private Hashtable sprites = new Hashtable();

    public final void request(String name) {
        // Duplicates are kept out so that each file is loaded once.
        if (!requested.contains(name)) {
            requested.addElement(name);
        }
    }

    /**
     * Loads every file requested so far.
     */
    public final void load() {
        for (int i = 0; i < requested.size(); i++) {
            getSprite((String) requested.elementAt(i));
        }
        // The list is emptied, so later requests make up the next load() only.
        requested.removeAllElements();
    }

    public final Sprite getSprite(String name) {
        Sprite sprite = (Sprite) sprites.get(name);
        if (sprite == null) {
            try {
                // The leading slash names the file from the jar's root.
                sprite = new Sprite(javax.microedition.lcdui.Image.createImage("/" + name));
                sprites.put(name, sprite);
            } catch (Exception e) {
                // A failed file goes to GameEngine.fatal and is not cached.
                GameEngine.fatal("Could not load " + name);
            }
        }
        return sprite;
    }
}
