/**
 * One unit of a castle: its type (0 infantry, 1 ranged, 2 mobile, 3 wall, 4 fort), place on the
 * field, hit points, and the time to its next strike.
 */
public final class Slot {
    public boolean active;
    public int type;
    public int x;
    public int hp;
    public int wait;
    public int step;
    public int burn;
    public boolean attacking;
    public int targetX;

    public final void reset() {
        // reset leaves type, x and targetX. Clearing active alone frees the slot for selectSlot.
        active = false;
        attacking = false;
        hp = 0;
        wait = 0;
        step = 0;
        burn = 0;
    }
}
