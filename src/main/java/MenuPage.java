/**
 * A menu that is its own page of items.
 */
public final class MenuPage extends MenuPanel {

    public MenuPage() {
        // A page is its own page, so code that goes through a panel's page works on a page too.
        page = this;
    }
}
