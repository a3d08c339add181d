/**
 * One side of a battle: its civilization (mapId), castle image and tech levels.
 */
public final class Civ {
    public int mapId;
    public Sprite icon;
    /**
     * Each techA level adds one to every strike. techC adds 3 hp per level to each unit.
     */
    public int techA;
    public int techB;
    public int techC;
}
