/**
 * A castle's countdown; the battle constructs it with the castle and reads nothing of it.
 */
public final class Countdown {
}
