import java.util.Vector;

/**
 * Frames shown in turn, interval ms each, looping; a frame may be null (nothing drawn). timer
 * runs for one pass from the last restart.
 */
public final class AnimationGroup {
    public int interval;
    public int size;
    public Task timer = new Task();
    private Vector frames = new Vector();

    public final void init(int interval) {
        clear();
        this.interval = interval;
        restart();
    }

    public final void setInterval(int interval) {
        this.interval = interval;
    }

    public final void addSprite(Sprite sprite) {
        frames.addElement(sprite);
        // size mirrors frames.size() and is read in place of it; clear() resets it too.
        size = frames.size();
    }

    public final Sprite getSprite(int i) {
        return (Sprite) frames.elementAt(i);
    }

    public final Sprite currentFrame() {
        // With no frames or a non-positive interval there is nothing to show, and the division
        // below is never reached with zero.
        if (size == 0 || interval <= 0) {
            return null;
        }
        // The frame index is elapsed time over interval, wrapped by size. For example, with
        // interval 100 ms, 4 frames and 650 ms elapsed, this gives 6 % 4, which is frame 2.
        return getSprite((timer.elapsed() / interval) % size);
    }

    public final boolean hasSprites() {
        return size > 0;
    }

    public final int totalDuration() {
        return interval * size;
    }

    public final void restart() {
        // The timer runs for one pass, for example 100 ms times 4 frames = 400 ms.
        timer.set(totalDuration());
    }

    public final boolean isRunning() {
        return !timer.isDone();
    }

    /**
     * The other group's Sprite objects are added as they are, so both groups hold the same
     * sprites.
     */
    public final void copyFrom(AnimationGroup other) {
        clear();
        interval = other.interval;
        for (int i = 0; i < other.size; i++) {
            addSprite(other.getSprite(i));
        }
        restart();
    }

    public final void pause() {
        timer.pause();
    }

    public final void resume() {
        timer.resume();
    }

    public final void clear() {
        frames.removeAllElements();
        size = 0;
    }
}
