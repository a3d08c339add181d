/**
 * A timer of duration ms. While it runs it is one of the engine's objects, so a platform pause
 * is not counted as elapsed time.
 */
public final class Task {
    public int duration;
    /**
     * A Task that was never set counts as done.
     */
    public boolean done = true;
    private long startTime;
    private long pauseTime = -1;

    private static long now() {
        return System.currentTimeMillis();
    }

    public final void set(int ms) {
        duration = ms;
        startTime = now();
        pauseTime = -1;
        done = false;
        // While running, the Task is listed with the engine's objects so a pause shift reaches it.
        GameEngine.getCurrent().getObjects().add(this);
        // A duration of 0 or less finishes at once and leaves the list.
        isDone();
    }

    public final int elapsed() {
        // While paused, elapsed stays at its value from the moment of pausing.
        long t = pauseTime != -1 ? pauseTime : now();
        return (int) (t - startTime);
    }

    public final boolean isDone() {
        if (!done && elapsed() >= duration) {
            done = true;
            GameEngine.getCurrent().getObjects().remove(this);
        }
        return done;
    }

    public final int remaining() {
        if (isDone()) {
            return 0;
        }
        return duration - elapsed();
    }

    public final void setElapsed(int ms) {
        // Paused or not, elapsed reports ms straight after this call.
        startTime = (pauseTime != -1 ? pauseTime : now()) - ms;
    }

    public final void advance(int ms) {
        // Moving the start back makes ms more time count as elapsed without waiting.
        startTime -= ms;
    }

    public final void pause() {
        // A second pause keeps the first pause time.
        if (pauseTime == -1) {
            pauseTime = now();
        }
    }

    public final void resume() {
        if (pauseTime != -1) {
            // Shifting the start by the paused span keeps the pause out of elapsed.
            startTime += now() - pauseTime;
            pauseTime = -1;
        }
    }
}
