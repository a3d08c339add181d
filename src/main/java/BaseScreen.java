/**
 * A screen of the game, shown through the engine's screen stack.
 */
public abstract class BaseScreen {
    /**
     * The engine must already be a Config when any screen is constructed.
     */
    public Config engine = (Config) GameEngine.getCurrent();

    public void activate() {
    }

    /**
     * Called once, after the screen's files are loaded.
     */
    public void start() {
    }

    public void deactivate() {
    }

    public void update() {
    }

    public void render(Graphics2 g) {
    }

    public void handleKey(int key) {
    }

    /**
     * This names files to the loader before its load(); loadResources runs after that load and
     * takes them.
     */
    public void requestResources(AssetLoader loader) {
    }

    public void loadResources(AssetLoader loader) {
    }
}
