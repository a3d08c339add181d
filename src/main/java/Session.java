/**
 * One battle's random sequence and settings. taskDurations (ms): 0 between strikes, 1 the
 * player's reserve, 2 the enemy's reserve, 3 a science level's saving, 4 a difficulty level's
 * saving, 5 between flame burns, 9 the flames.
 */
public final class Session {
    public int seed;
    public int startPanX;
    public int startPanY;
    public int maxPanX;
    public int maxPanY;
    public int[] taskDurations = {1000, 3000, 4000, 150, 600, 250, 0, 0, 0, 3000};

    // The engine's generator on the battle's own seed: 0..32767.
    public final int nextRandom() {
        // The multiply overflows and wraps in int arithmetic, and the result becomes the next
        // seed.
        seed = seed * 1103515245 + 12345;
        // Dividing drops the low 16 bits and % keeps 15. A negative value is flipped, giving
        // 0..32767. For example, seed 0 gives 12345, which yields 0.
        int i = (seed / 65536) % 32768;
        if (i < 0) {
            i = -i;
        }
        return i;
    }
}
