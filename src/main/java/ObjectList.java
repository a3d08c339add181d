import java.util.Vector;

/**
 * The engine's running objects (Tasks), indexed for the pause shift in updateFrame.
 */
public final class ObjectList {
    public int count;
    private Vector items = new Vector();

    public final Object get(int i) {
        return items.elementAt(i);
    }

    public final void add(Object o) {
        // An object already listed is not added again, so a Task set while it runs appears once.
        if (!items.contains(o)) {
            items.addElement(o);
            // count follows the size so loops can index without touching the vector.
            count = items.size();
        }
    }

    public final void remove(Object o) {
        items.removeElement(o);
        count = items.size();
    }
}
