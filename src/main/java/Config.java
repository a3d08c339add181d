import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's engine: settings, texts, fonts, the screens and the campaign. Updates, drawing and
 * keys go to the screen on top of the stack.
 */
public final class Config extends GameEngine {
    /**
     * The language index is saved in settings and names the strings_<code>.txt files, so entries
     * must keep their order.
     */
    public static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};
    private static final String[] LEVEL_NAMES = {"STR_EASY", "STR_MEDIUM", "STR_HARD"};

    public Font font;
    public Font titleFont;
    public Strings strings = new Strings();
    public AssetLoader loader = new AssetLoader();
    public GameMenuScreen menuScreen;
    public BattleState gameState;
    public ScreenStack screenStack = new ScreenStack();
    public Sprite prevArrow;
    public int language;
    // Whether settings were ever saved, which answering the start-up sound question does.
    public boolean soundAsked;
    public int[] highScores = new int[10];
    public int[] highLevels = new int[10];
    public int[] techA = new int[2];
    public int[] techB = new int[2];
    public int[] techC = new int[2];
    public int currentLevel;
    public boolean levelComplete;
    // The campaign's stage, or -100 when no campaign is under way; its civilization, difficulty
    // and battle time so far.
    public int savedGame = -100;
    public int warCiv;
    public int warLevel;
    public int warTime;
    public int seed;
    private String[] softKeys = new String[3];

    public static boolean hasExtendedLayout() {
        return true;
    }

    public static boolean isSimpleArt() {
        return false;
    }

    public static boolean isCompact() {
        return false;
    }

    /**
     * A button of width: the left cap, the middle repeated, and the left cap mirrored.
     */
    public static void drawButton(Graphics2 g, int x, int y, Sprite left, Sprite middle, int width) {
        left.draw(g, x, y);
        // The last middle tile may run past the right cap's x. For example, width 60 with 10 px
        // caps and 16 px middles puts tiles at +10, +26 and +42.
        for (int mx = x + left.getWidth(); mx < x + width - left.getWidth(); mx += middle.getWidth()) {
            middle.draw(g, mx, y);
        }
        // The right cap is drawn last, so it covers any middle tile that overruns.
        left.drawAlt(g, x + width - left.getWidth(), y);
    }

    public final void init() {
        for (int i = 0; i < 10; i++) {
            // -1 marks an empty high-score slot; saved settings overwrite these.
            highScores[i] = -1;
        }
        // Only a saved settings record counts as the sound question answered.
        soundAsked = loadSettings();
        // Strings are read after settings, so the saved language is used.
        loadStrings();
        font = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL, 0xFFFFFF);
        titleFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_LARGE, 0xFFD040);
        seed = nextRandom();
        config.load("menu.lyt");
        config.select("title");
        config.mode = isCompact() ? 0 : 1;
        menuScreen = new GameMenuScreen();
        gameState = new BattleState();
        // A war under way resumes at its saved stage.
        if (savedGame != -100) {
            gameState.currentCiv = savedGame;
        }
        // All files are requested before the one load(); each loadResources takes its files only
        // after it.
        config.requestResources(loader);
        loader.request("arrowPrev.png");
        menuScreen.requestResources(loader);
        gameState.requestResources(loader);
        loader.load();
        config.loadResources(loader);
        prevArrow = loader.getSprite("arrowPrev.png");
        gameState.loadResources(loader);
        menuScreen.loadResources(loader);
        menuScreen.start();
        gameState.start();
        menuScreen.openValidation();
    }

    /**
     * Past the licence check: the start-up sound question on a first start, else the main menu.
     */
    public final void launch() {
        if (!soundAsked) {
            menuScreen.openConfirm(0);
        } else {
            menuScreen.openWithMenu(menuScreen.mainMenu);
        }
    }

    public final void update() {
        screenStack.top().update();
    }

    public final void onPaint(Graphics2 g) {
        screenStack.top().render(g);
        // The soft key labels sit on the bottom line, over whatever the screen drew.
        int y = screenHeight - font.lineHeight - 1;
        for (int i = 0; i < 3; i++) {
            if (softKeys[i] != null) {
                // Labels are left-aligned for the left key, centred for the middle and
                // right-aligned for the right.
                font.align = i == 0 ? 0 : i == 1 ? 2 : 1;
                font.draw(g, softKeys[i], i == 0 ? 2 : i == 1 ? screenWidth / 2 : screenWidth - 2, y);
            }
        }
        // The font is shared, so its alignment goes back to left.
        font.align = 0;
    }

    public final void onKeyDown(int action) {
        screenStack.top().handleKey(action);
    }

    /**
     * Back from a platform pause, a battle under way shows its pause menu.
     */
    public final void onResume() {
        if (screenStack.top() == gameState) {
            menuScreen.openWithMenu(menuScreen.pauseMenu);
        }
    }

    public final void onDestroy() {
        // Without a saved record, saving here would mark the sound question answered on the next
        // start.
        if (soundAsked) {
            saveSettings();
        }
    }

    public final void setSoftKeys(String left, String middle, String right) {
        softKeys[0] = left;
        softKeys[1] = middle;
        softKeys[2] = right;
    }

    public final int getSoftKeyHeight() {
        return font.lineHeight + 2;
    }

    public final void drawTitle(Graphics2 g, String title) {
        titleFont.align = 2;
        // The title starts a quarter line down; titleHeight adds half a line, for a quarter above
        // and below.
        titleFont.draw(g, title, 2, titleFont.lineHeight / 4, screenWidth - 4);
        titleFont.align = 0;
    }

    /**
     * The height a title takes at the top of the screen.
     */
    public final int titleHeight(String title) {
        return titleFont.measure(title, screenWidth - 4) + titleFont.lineHeight / 2;
    }

    /**
     * The menu background, with the game's title when withTitle.
     */
    public final void drawWorld(Graphics2 g, boolean withTitle) {
        g.setColor(0x2E3C46);
        g.fillRect(0, 0, screenWidth, screenHeight);
        config.draw(g, 0, 0);
        if (withTitle) {
            config.draw(g, config.findSprite("title"), "title", 0, 0);
        }
    }

    /**
     * The name of a difficulty level.
     */
    public final String difficultyName(int level) {
        return strings.get(LEVEL_NAMES[level]);
    }

    public final String techName(int type, int level) {
        return strings.get("STR_TECH_" + type + "_" + level);
    }

    public final String techDescription(int type, int level) {
        return strings.get("STR_TECHDESC_" + type);
    }

    /**
     * The file of a text page in the current language.
     */
    public final TextBuilder getPage(String name) {
        TextBuilder page = new TextBuilder();
        // For example, "help" in language 1 gives help_fr.txt.
        page.append(name + "_" + LANGUAGES[language] + ".txt");
        return page;
    }

    public final boolean hasLanguage(int i) {
        // A language counts as present when its strings file is found.
        return world.find("strings_" + LANGUAGES[i] + ".txt") != null;
    }

    public final boolean hasSingleLanguage() {
        int count = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (hasLanguage(i)) {
                count++;
            }
        }
        return count == 1;
    }

    private void loadStrings() {
        strings.load(world.find("strings_" + LANGUAGES[language] + ".txt"));
    }

    public final void setLanguage(int i) {
        language = i;
        loadStrings();
        // Saving keeps the chosen language for the next start.
        saveSettings();
        menuScreen.refreshMenus();
    }

    public final void playSound(int n) {
        resources.play(n);
    }

    /**
     * Applies the sound setting just answered (a sound plays when it is on) and shows the main
     * menu.
     */
    public final void refreshAudio() {
        playSound(3);
        menuScreen.openWithMenu(menuScreen.mainMenu);
    }

    /**
     * The seconds of battle time of the war just won, or of the battle when it was no campaign's.
     */
    public final int getScore() {
        // Battle times are in ms, so dividing by 1000 gives seconds.
        return (gameState.campaign ? warTime : gameState.battleTime) / 1000;
    }

    /**
     * Puts the score among the ten best (shortest) times, with its difficulty level.
     */
    public final void recordVictory() {
        int score = getScore();
        for (int i = 0; i < 10; i++) {
            // Only a strictly shorter time goes ahead, so equal times keep the older entry first.
            // For example, [30, 45] with 40 gives [30, 40, 45]; the tenth entry drops off.
            if (highScores[i] == -1 || score < highScores[i]) {
                for (int j = 9; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                    highLevels[j] = highLevels[j - 1];
                }
                highScores[i] = score;
                highLevels[i] = currentLevel;
                return;
            }
        }
    }

    /**
     * A new war for the civilization at the difficulty, from its first battle.
     */
    public final void startLevel(int civ, int difficulty) {
        warCiv = civ;
        warLevel = difficulty;
        warTime = 0;
        // Stage 0 with all tech picks at 0 starts the war.
        savedGame = 0;
        techA[0] = 0;
        techB[0] = 0;
        techC[0] = 0;
        // false makes resetCampaign build a new battle rather than keep the one shown.
        gameState.continuable = false;
        resetCampaign();
        saveSettings();
        // This takes the menu off and shows the battle, which prepares itself on activation.
        screenStack.pop();
        screenStack.show(gameState);
    }

    /**
     * Readies the saved war's battle, or, while a battle is still shown, that battle again from
     * its start; it begins when the battle is shown.
     */
    public final void resetCampaign() {
        // A battle still set up is not rebuilt, only reset below.
        if (!gameState.continuable) {
            gameState.currentCiv = savedGame;
            // The seed plus the stage gives each stage its own repeatable battle.
            gameState.startGame(seed + savedGame, warLevel, techA[0], warCiv, techB[0], true);
            // startGame leaves the player's techC at 0, so the saved pick is put back here.
            gameState.civs[0].techC = techC[0];
        }
        // Either way, activate() will prepare the battle from its start.
        gameState.continuable = false;
    }

    /**
     * Whether the side owes a tech pick: one for each battle of the war won.
     */
    public final boolean hasSave(int owner) {
        // One pick is owed per stage reached; for example, stage 2 with one pick made still owes
        // one.
        return owner == 0 && savedGame != -100 && techA[0] + techB[0] + techC[0] < savedGame;
    }

    /**
     * A battle is over: a loss shows the defeat menu, a won battle of a war with more to go the
     * tech pick, else the victory.
     */
    public final void endBattle(boolean won) {
        if (gameState.campaign) {
            // Campaign time adds up, won or lost.
            warTime += gameState.battleTime;
        }
        if (won) {
            gameState.continuable = false;
            // Stages run 0 to 2, so the war has three battles and winning stage 2 ends it.
            if (gameState.campaign && savedGame < 2) {
                savedGame++;
                gameState.currentCiv = savedGame;
                saveSettings();
                menuScreen.openTechSelection();
                return;
            }
            if (gameState.campaign) {
                // -100 marks the war over, so no stage is resumed.
                savedGame = -100;
            }
            saveSettings();
            menuScreen.enterState(2);
            return;
        }
        // After a loss the stage is kept, so the same battle can be fought again.
        saveSettings();
        menuScreen.openWithMenu(menuScreen.defeatMenu);
    }

    /**
     * Reads the saved settings; false when none were ever saved.
     */
    public final boolean loadSettings() {
        try {
            // true creates an empty store on the first run.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            boolean saved = store.getNumRecords() > 0;
            if (saved) {
                // Record 1 is the only record, and its fields must be read in the order
                // saveSettings writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                resources.setSoundEnabled(in.readBoolean());
                language = in.readInt();
                for (int i = 0; i < 10; i++) {
                    highScores[i] = in.readInt();
                    highLevels[i] = in.readInt();
                }
                levelComplete = in.readBoolean();
                savedGame = in.readInt();
                warCiv = in.readInt();
                warLevel = in.readInt();
                warTime = in.readInt();
                techA[0] = in.readInt();
                techB[0] = in.readInt();
                techC[0] = in.readInt();
            }
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            // An unreadable record counts as never saved, so the sound question is asked again.
            e.printStackTrace();
            return false;
        }
    }

    public final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(resources.soundEnabled);
            out.writeInt(language);
            for (int i = 0; i < 10; i++) {
                out.writeInt(highScores[i]);
                out.writeInt(highLevels[i]);
            }
            out.writeBoolean(levelComplete);
            out.writeInt(savedGame);
            out.writeInt(warCiv);
            out.writeInt(warLevel);
            out.writeInt(warTime);
            out.writeInt(techA[0]);
            out.writeInt(techB[0]);
            out.writeInt(techC[0]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            // From here on, onDestroy saves as well.
            soundAsked = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
