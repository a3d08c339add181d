import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A list of items with ids, one selected, moved with UP and DOWN. A wrap menu turns round at its
 * ends and shows only its selected item.
 */
public class MenuPanel {
    public MenuPage page;
    public int width;
    public int height;
    public int x;
    public int y;
    public boolean wrap;
    public int menuX;
    private Font font;
    private Sprite left;
    private Sprite middle;
    private int itemColor;
    private int selectedItemColor;
    private int selectedTextColor;
    private Vector texts = new Vector();
    private Vector ids = new Vector();
    private int selected;
    private String title;

    /**
     * Sets the look and starts the menu afresh, with no items and no title. A colour of 0xFF00FF
     * is none.
     */
    public final void setStyle(Font titleFont, Font font, Sprite left, Sprite middle, int itemColor,
            int selectedItemColor, int selectedTextColor) {
        this.font = font;
        this.left = left;
        this.middle = middle;
        this.itemColor = itemColor;
        this.selectedItemColor = selectedItemColor;
        this.selectedTextColor = selectedTextColor;
        texts.removeAllElements();
        ids.removeAllElements();
        selected = 0;
        title = null;
    }

    public final void addItem(String text, int id) {
        texts.addElement(text);
        ids.addElement(new Integer(id));
    }

    public final int getSelectedId() {
        if (ids.isEmpty()) {
            // -1 stands for no selection when the menu has no items.
            return -1;
        }
        return ((Integer) ids.elementAt(selected)).intValue();
    }

    public final void select(int id) {
        // The lookup matches by value. An unknown id leaves the selection as it was.
        int i = ids.indexOf(new Integer(id));
        if (i >= 0) {
            selected = i;
        }
    }

    public final void setTitle(String text) {
        title = text;
    }

    private int rowHeight() {
        // A row has spacing above and below the text. For example, lineHeight 12 and spacing 2
        // give 16.
        return font.lineHeight + font.spacing * 2;
    }

    /**
     * Sizes the menu and centres it below its title.
     */
    public final void layout() {
        Config engine = (Config) GameEngine.getCurrent();
        width = 0;
        for (int i = 0; i < texts.size(); i++) {
            // The width fits the widest text plus two spacings on each side. For example, text 60
            // wide with spacing 2 gives 68.
            width = Math.max(width, font.measure((String) texts.elementAt(i)) + font.spacing * 4);
        }
        // A wrap menu is one row high, since it shows only its selected item.
        height = wrap ? rowHeight() : rowHeight() * texts.size();
        int top = title == null ? 0 : engine.titleHeight(title);
        menuX = (engine.screenWidth - width) / 2;
        // The menu is centred between the title and the soft keys. For example, screen 320, title
        // 40, soft keys 20 and height 64 give y = 40 + 98 = 138.
        setPosition(menuX, top + (engine.screenHeight - top - engine.getSoftKeyHeight() - height) / 2);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void render(Graphics2 g) {
        if (title != null) {
            ((Config) GameEngine.getCurrent()).drawTitle(g, title);
        }
        draw(g, x, y);
    }

    public final void draw(Graphics2 g, int x, int y) {
        for (int i = 0; i < texts.size(); i++) {
            if (wrap && i != selected) {
                continue;
            }
            int color = i == selected ? selectedItemColor : itemColor;
            // Button art takes precedence over the fill colour.
            if (left != null && middle != null) {
                Config.drawButton(g, x, y, left, middle, width);
            } else if (color != 0xFF00FF) {
                g.setColor(color);
                g.fillRect(x, y, width, rowHeight());
            }
            // The font is shared, so its colour and align are changed only for this item and then
            // restored.
            int textColor = font.color;
            if (i == selected) {
                font.color = selectedTextColor;
            }
            font.align = 2;
            font.draw(g, (String) texts.elementAt(i), x + width / 2, y + font.spacing);
            font.align = 0;
            font.color = textColor;
            y += rowHeight();
        }
    }

    public final void handleKey(int key) {
        int count = texts.size();
        if (key == Canvas.UP) {
            selected--;
        } else if (key == Canvas.DOWN) {
            selected++;
        } else {
            return;
        }
        if (wrap) {
            // Adding count first turns -1 into the last index: with 5 items, -1 becomes 4.
            selected = (selected + count) % count;
        } else {
            // A menu without wrap stops at its ends. With no items, selected stays 0.
            selected = Math.max(0, Math.min(count - 1, selected));
        }
    }
}
