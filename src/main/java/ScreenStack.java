import java.util.Vector;

/**
 * The screens shown, the top one last; the top one is updated, drawn and gets the keys.
 */
public final class ScreenStack {
    private Vector screens = new Vector();

    public final BaseScreen top() {
        return screens.isEmpty() ? null : (BaseScreen) screens.lastElement();
    }

    public final void show(BaseScreen screen) {
        // Showing the top screen again only re-activates it; it is not pushed twice.
        if (top() != screen) {
            if (top() != null) {
                top().deactivate();
            }
            screens.addElement(screen);
        }
        screen.activate();
    }

    public final void pop() {
        BaseScreen screen = top();
        if (screen != null) {
            // The screen below is not activated here.
            screen.deactivate();
            screens.removeElement(screen);
        }
    }
}
