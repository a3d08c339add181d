/**
 * The engine's config: the SKU from the descriptor (text), the background mode (0 plain colour,
 * else the world) and the menu background's layout, whose "title" place the main menu sits
 * under.
 */
public final class MenuConfig extends Layout {
    public String text = "";
    public int mode;

    public final int itemHeight(String name) {
        // The height is 0 for a place with no image or one not yet loaded.
        Sprite sprite = findSprite(name);
        return sprite == null ? 0 : sprite.getHeight();
    }
}
