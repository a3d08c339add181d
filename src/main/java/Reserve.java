/**
 * Readies a castle's next unit: one at a time, faster with science and, for the enemy, on a
 * harder difficulty.
 */
public final class Reserve {
    public boolean ready;
    public Task timer = new Task();
    public Sprite icon;
    private GameState stage;
    private int team;

    public final void init(GameState stage, int team) {
        this.stage = stage;
        this.team = team;
    }

    public final void load(AssetLoader loader) {
        icon = loader.getSprite("reserve.png");
    }

    public final void clear() {
        icon = null;
    }

    /**
     * The time to ready one unit: taskDurations[1] for the player, [2] for the enemy less [4] a
     * difficulty level, each less [3] a science level.
     */
    public final int delay() {
        // stage must be a BattleState, or the cast throws.
        int[] durations = ((BattleState) stage).session.taskDurations;
        // For example, the player at science 2 gets 3000 - 2*150 = 2700. The enemy at science 1 on
        // difficulty 2 gets 4000 - 150 - 2*600 = 2650.
        int ms = durations[1 + team] - durations[3] * stage.civs[team].techB;
        if (team == 1) {
            ms -= durations[4] * stage.difficulty;
        }
        return ms;
    }

    public final void restart() {
        ready = false;
        timer.set(delay());
    }

    public final void update() {
        // Once ready, the reserve stays ready until restart.
        if (!ready && timer.isDone()) {
            ready = true;
        }
    }
}
