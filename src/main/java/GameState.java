/**
 * The stage a battle is fought on: the two sides, their castles, the stage of the campaign and
 * the art all battles share.
 */
public abstract class GameState extends BaseScreen {
    public Civ[] civs = {new Civ(), new Civ()};
    public CastleView[] castles = {new CastleView(), new CastleView()};
    // The highest tech level a pick may reach at each stage of the campaign.
    public int[] maxTech = {3, 4, 5};
    public int currentCiv;
    public int difficulty;
    public boolean campaign;
    public boolean continuable;
    public boolean continueOnLoad;
    public int eraIndex = 1;
    public int offsetX;
    public int margin = 2;
    public Bar headerBar = new Bar(0x1C2A4A, engine.font.lineHeight + 4);
    public Bar footerBar = new Bar(0x3C7A2E, 24);
    public Layout dialogBox = new Layout();
    public Sprite[] icons = new Sprite[4];
    public Sprite leftBadgeSprite;
    public Sprite centerBadgeSprite;
    public Sprite rightBadgeSprite;
    public AnimationGroup shotGroupTemplate = new AnimationGroup();

    public final String civName(int i) {
        return engine.strings.get("STR_CIVNAME_" + i);
    }

    public final int groundY(int x) {
        // x is not used, so the ground is flat at the top of the footer bar.
        return engine.screenHeight - footerBar.height;
    }

    /**
     * The first free slot of the team's castle, or null when all 16 hold a unit.
     */
    public final Slot selectSlot(int team) {
        // Each castle has 16 slots. A slot is free while it is not active.
        for (int i = 0; i < 16; i++) {
            if (!castles[team].slots[i].active) {
                return castles[team].slots[i];
            }
        }
        return null;
    }

    /**
     * Draws the dialog box with the civilization's castle and name in it (style 0, the only one).
     */
    public final void drawDialog(Graphics2 g, int x, int y, int civ, int style) {
        // The whole layout is drawn first, then the civilization's castle at the "castle" place.
        dialogBox.draw(g, x, y);
        dialogBox.draw(g, icons[civ], "castle", x, y);
        // The font is shared, so align is set back to 0 for the callers that expect left
        // alignment.
        engine.font.align = 2;
        engine.font.draw(g, civName(civ), x + dialogBox.width / 2, y + dialogBox.getY("name"));
        engine.font.align = 0;
    }

    /**
     * Each file requested here must be fetched with the same name in loadResources.
     */
    public void requestResources(AssetLoader loader) {
        dialogBox.load("dialog.lyt");
        dialogBox.requestResources(loader);
        for (int i = 0; i < 4; i++) {
            loader.request("castle_" + i + ".png");
        }
        loader.request("badgeL.png");
        loader.request("badgeC.png");
        loader.request("badgeR.png");
        loader.request("shot1.png");
        loader.request("shot2.png");
    }

    /**
     * This runs after requestResources, once the requested files can be fetched.
     */
    public void loadResources(AssetLoader loader) {
        dialogBox.loadResources(loader);
        for (int i = 0; i < 4; i++) {
            icons[i] = loader.getSprite("castle_" + i + ".png");
        }
        leftBadgeSprite = loader.getSprite("badgeL.png");
        centerBadgeSprite = loader.getSprite("badgeC.png");
        rightBadgeSprite = loader.getSprite("badgeR.png");
        shotGroupTemplate.init(80);
        shotGroupTemplate.addSprite(loader.getSprite("shot1.png"));
        shotGroupTemplate.addSprite(loader.getSprite("shot2.png"));
    }
}
