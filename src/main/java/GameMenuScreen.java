/*
 * Runs the out-of-game screens as one state machine keyed by the int field state: menus (0), tech
 * tree (1), victory (2), a scrolling text page (3), a notice or yes/no message (4), the best-times
 * table (5), a language switch (6), exit (7) and server validation (8). Public entry points such
 * as openWithMenu, enterState, openConfirm, openTechSelection and openValidation set the state and
 * show this screen on the engine's screen stack. From there handleKey moves between states, and
 * setScreen hands control to the game screen. Each frame, render draws by state and update does
 * the timed or slow work. States 6 and 7 need render to run first, because render raises the flags
 * that update acts on. Button, icon and firework sprites are requested and loaded only outside
 * compact mode, so compact paths use fixed sizes and plain rectangles.
 */
import javax.microedition.lcdui.Canvas;

public final class GameMenuScreen extends BaseScreen {

    /**
     * Current mode, 0..8. It stays at -1 until an entry point runs, and render draws nothing for
     * -1 because no branch matches it.
     */
    public int state;
    /**
     * Menu drawn and given keys while state is 0. Apart from the constructor, it is assigned only
     * in showMenu.
     */
    public MenuPanel currentMenu;
    public MenuPanel mainMenu;
    public MenuPanel difficultyMenu;
    public MenuPanel civMenu;
    public MenuPanel pauseMenu;
    public MenuPanel defeatMenu;
    public MenuPanel optionsMenu;
    public MenuPanel helpMenu;
    public MenuPanel languageMenu;
    public Sprite bannerLeft;
    public Sprite bannerMiddle;
    /**
     * Engine seed captured when a new game or quick play begins, and passed to gameState.startGame
     * for random starts.
     */
    public int civSeed;
    public int difficulty;
    /**
     * Civilization index 0..3, taken from a civ menu id minus 8 or from nextRandom() % 4 in quick
     * play.
     */
    public int civChoice;
    /**
     * Quick play sets this and startTechB to the same random value; a new campaign sets both to 0.
     */
    public int startTechA;
    public int startTechB;

    /**
     * True while the tech screen lets the player pick the next unlock; false when it only shows a
     * tree opened from the pause menu.
     */
    public boolean selectingTech;
    /**
     * Owner index into the engine tech arrays or gameState.civs: 0 for the player's view, 1 for
     * the enemy view.
     */
    public int techOwner;

    /**
     * Focused box index for each of the three tech rows. startTechScreen and handleTechKey keep
     * each value within 0..9.
     */
    public int[] techLevels = new int[3];
    /**
     * Row that has focus, 0..2. UP and DOWN wrap it around.
     */
    public int techType;
    /**
     * Width shared by every tech box, computed in loadResources from the widest tech name.
     */
    public int techBoxWidth;
    public Sprite goldButtonLeft;
    public Sprite goldButtonMiddle;
    public Sprite grayButtonLeft;
    public Sprite grayButtonMiddle;
    public Sprite greenButtonLeft;
    public Sprite greenButtonMiddle;
    public Sprite borderButtonLeft;
    public Sprite borderButtonMiddle;
    public Sprite ditherButtonLeft;
    public Sprite ditherButtonMiddle;
    public Sprite arrowLarge;
    public Sprite iconWeapons;
    public Sprite iconScience;
    public Sprite iconEngineering;
    public Sprite arrowUp;
    public Sprite arrowDown;
    /**
     * Set to 300 after each LEFT or RIGHT move. While it runs, drawTechColumn slides the focused
     * row, and handleTechKey ignores row changes and fire.
     */
    public Task techScroll = new Task();
    /**
     * True after LEFT, which makes the slide offset in drawTechColumn negative.
     */
    public boolean scrollingDown;
    /**
     * 0 for none, 1 already owned, 2 not yet reachable, 3 above the civ's maxTech. A non-zero
     * value replaces the tech description with a message; every tech key clears it.
     */
    public int techError;
    /**
     * Decides whether backing out of options goes to the pause menu or to the main menu.
     */
    public boolean optionsFromPause;
    /**
     * Set by quick play. A difficulty choice then calls gameState.startGame directly instead of
     * engine.startLevel.
     */
    public boolean randomStart;
    /**
     * True once a civ has been picked, so backing out of the difficulty menu returns to the civ
     * menu. Quick play clears it, which sends that back key to the main menu instead.
     */
    public boolean civChosen;
    public Layout victoryLayout = new Layout();
    /**
     * Five firework animations. fireworkX and fireworkY hold the centre point of each one.
     */
    public AnimationGroup[] fireworks = new AnimationGroup[5];
    public int[] fireworkX = new int[5];
    public int[] fireworkY = new int[5];
    public ScrollPanel dialog = new ScrollPanel();
    /**
     * Menu to show again when the text page in state 3 is closed.
     */
    public MenuPanel dialogReturn;
    /**
     * Menu that opened help, restored when help is backed out of.
     */
    public MenuPanel helpReturnMenu;
    /**
     * Set to 200 after a successful unlock. update calls continueGame once it is done.
     */
    public Task unlockTimer = new Task();
    /**
     * Blocks all tech-screen keys while unlockTimer runs, so a second unlock cannot start.
     */
    public boolean techUnlocking;
    /**
     * 0..5. Selects the message text and the key handling in state 4.
     */
    public int confirmType;
    public String confirmText;
    /**
     * Score and level just finished. Both are -1 when the table was opened from options, which
     * also decides where the table exits to.
     */
    public int lastScore;
    public int lastLevel;
    /**
     * -1 until drawBestTimes first measures how many rows fit. showScore resets it so the layout
     * is measured again.
     */
    public int visibleRows;
    /**
     * Table slot matching the latest result, or -1 if there is none.
     */
    public int highlightRow;
    /**
     * First slot shown, kept within 0..10 - visibleRows.
     */
    public int scrollTop;
    /**
     * Formatted time for each filled high-score slot, refreshed by showScore.
     */
    public TextBuilder[] bestTimeTexts = new TextBuilder[10];
    public int languageIndex;
    /**
     * Raised by render once the language text has been drawn; update then switches the language.
     */
    public boolean languageChanging;
    /**
     * Raised by render once the exit text has been drawn. exitDone keeps update from quitting
     * twice.
     */
    public boolean exiting;
    public boolean exitDone;
    /**
     * Validation request and the buffer it fills. update polls mrcRequest.state while state is 8.
     */
    public Fetcher mrcRequest = new Fetcher();
    public ByteBuffer responseBuffer = new ByteBuffer();

    /**
     * All eight menus are MenuPage objects held through MenuPanel fields. Their items are added
     * later, in buildMenus and showMenu, once strings are loaded.
     */
    public GameMenuScreen() {
        currentMenu = null;
        mainMenu = new MenuPage();
        difficultyMenu = new MenuPage();
        civMenu = new MenuPage();
        pauseMenu = new MenuPage();
        defeatMenu = new MenuPage();
        optionsMenu = new MenuPage();
        helpMenu = new MenuPage();
        languageMenu = new MenuPage();

        for (int i = 0; i < 5; i++) {
            fireworks[i] = new AnimationGroup();
        }
        for (int i = 0; i < 10; i++) {
            bestTimeTexts[i] = new TextBuilder();
        }
        state = -1;
        techType = 0;
    }

    public final void activate() {
        super.activate();
    }

    /**
     * Resets the fetcher and gives the response buffer 1024 bytes before any validation request
     * writes into it.
     */
    public final void start() {
        super.start();
        mrcRequest.reset();
        responseBuffer.allocate(1024);
    }

    public final void deactivate() {
        super.deactivate();
    }

    /**
     * Applies the shared title and body fonts plus fixed colours. Every menu build calls this
     * before adding items.
     */
    private void layoutMenu(MenuPanel menu) {
        menu.setStyle(super.engine.titleFont, super.engine.font, null, null, 16711935, 16711935, 16711680);
    }

    /**
     * Compact mode loads no button sprites, so this uses a fixed width of 3 (and getButtonHeight a
     * fixed height of 11) instead of reading sprite sizes.
     */
    private int getButtonWidth() {
        if (Config.isCompact()) {
            return 3;
        }
        return goldButtonLeft.getWidth();
    }

    private int getButtonHeight() {
        if (Config.isCompact()) {
            return 11;
        }
        return goldButtonMiddle.getHeight();
    }

    /**
     * Draws one box of type 0..5. In compact mode 16711935 marks a layer to skip. Types 0..3 fill
     * with their border colour and outline in 0, type 4 draws only a 16777215 outline and type 5
     * only an 8355711 outline. Otherwise each type picks a left/middle sprite pair (2 and 3 share
     * the gray pair), which Config.drawButton spans across width. Any other type is fatal.
     */
    private void drawTechBox(Graphics2 graphics, int x, int y, int type, int width) {
        if (Config.isCompact()) {
            int color = 16777215;
            int border = 16711935;
            switch (type) {
                case 0:
                    border = 16773632;
                    color = 0;
                    break;
                case 1:
                    border = 11247616;
                    color = 0;
                    break;
                case 2:
                    border = 4605510;
                    color = 0;
                    break;
                case 3:
                    border = 0;
                    color = 0;
                    break;
                case 4:
                    color = 16777215;
                    border = 16711935;
                    break;
                case 5:
                    color = 8355711;
                    border = 16711935;
                    break;
                default:
                    GameEngine.fatal("unknown techbox type");
                    return;
            }
            if (border != 16711935) {
                graphics.setColor(border);
                graphics.fillRect(x, y, width, getButtonHeight());
            }
            if (color != 16711935) {
                graphics.setColor(color);
                graphics.drawRect(x, y, width, getButtonHeight());
            }
            return;
        }

        Sprite leftSprite = null;
        Sprite middleSprite = null;
        switch (type) {
            case 0:
                leftSprite = goldButtonLeft;
                middleSprite = goldButtonMiddle;
                break;
            case 1:
                leftSprite = greenButtonLeft;
                middleSprite = greenButtonMiddle;
                break;
            case 2:
            case 3:
                leftSprite = grayButtonLeft;
                middleSprite = grayButtonMiddle;
                break;
            case 4:
                leftSprite = borderButtonLeft;
                middleSprite = borderButtonMiddle;
                break;
            case 5:
                leftSprite = ditherButtonLeft;
                middleSprite = ditherButtonMiddle;
                break;
            default:
                GameEngine.fatal("unknown techbox type");
                return;
        }
        Config.drawButton(graphics, x, y, leftSprite, middleSprite, width);
    }

    /**
     * Per-tick work that depends on state. It covers the slow or screen-leaving steps that follow
     * what render has put on screen.
     */
    public final void update() {
        if (state == 2) {
            if (Config.isCompact()) {
                return;
            }
            // Restarts any firework whose animation has finished at a new random spot, so all five
            // keep cycling.
            for (int i = 0; i < 5; i++) {
                if (!fireworks[i].isRunning()) {
                    spawnFirework(i);
                }
            }
        } else if (state == 1 && techUnlocking) {
            // When the unlock delay has elapsed, continueGame leaves the tech screen.
            if (unlockTimer.isDone()) {
                continueGame();
            }
        } else if (state == 6) {
            // Only render raises languageChanging, after drawing the changing-language text, so
            // the switch runs on a later tick. showMenu then re-adds the options items from
            // engine.strings.
            if (languageChanging) {
                super.engine.setLanguage(languageIndex);
                showMenu(optionsMenu);
            }
        } else if (state == 7) {
            // Quits once, then sets up the main menu behind the quit.
            if (exiting && !exitDone) {
                GameEngine.quit();
                exitDone = true;
                showMenu(mainMenu);
            }
        } else if (state == 8) {
            // Status 5 leads to the network-failure message (confirm 4) and status 6 to parsing
            // the reply. Any other value leaves the validating text on screen.
            int status = mrcRequest.state;
            if (status == 5) {
                setConfirm(4);
            } else if (status == 6) {
                // A reply beginning "INIT" yields "INIT", because the limit of 4 stops the scan at
                // offset 4. A reply of exactly four bytes yields "", because the scan ends before
                // reaching that check, so it counts as a failure.
                String response = readStringLimited(responseBuffer, 0, 4);
                if (!response.equals("INIT")) {
                    setConfirm(4);
                    return;
                }
                // After "INIT" come records of a type byte and a zero-terminated value; type 1 holds the status
                boolean finished = false;
                // Records start at offset 5, one past the byte that follows "INIT".
                int index = 5;
                while (!finished) {
                    byte code = responseBuffer.data[index];
                    index++;
                    String payload = readString(responseBuffer, index);
                    index += payload.length();
                    // An empty payload ends the scan, and so does reaching the buffer's length. If
                    // no type-1 record was found, both cases fall through to the network-failure
                    // message.
                    if (payload.length() == 0) {
                        finished = true;
                    } else {
                        if (code == 1) {
                            try {
                                // Status 0 launches the game and any other number shows the denied
                                // message (confirm 3). A payload that is not a number shows the
                                // network-failure message.
                                int ok = Integer.parseInt(payload);
                                if (ok == 0) {
                                    finishValidation();
                                } else {
                                    setConfirm(3);
                                }
                            } catch (Exception e) {
                                setConfirm(4);
                            }
                            return;
                        }
                        if (index >= responseBuffer.length) {
                            finished = true;
                        }
                    }
                }
                setConfirm(4);
            }
        }
    }

    /**
     * Reads a zero-terminated string of at most 1000 bytes through readStringLimited.
     */
    private String readString(ByteBuffer input, int offset) {
        return readStringLimited(input, offset, 1000);
    }

    /**
     * Scans from offset until a zero byte or until limit bytes have been read, then builds a
     * String with the platform default encoding. It returns "" when offset is at or past length.
     * It also returns "" when the data ends before either stop condition, so an unterminated tail
     * reads as empty.
     */
    private static String readStringLimited(ByteBuffer input, int offset, int limit) {
        if (input.length <= offset) {
            return "";
        }
        for (int i = offset; i < input.length; i++) {
            if (input.data[i] == 0 || i - offset >= limit) {
                return new String(input.data, offset, i - offset);
            }
        }
        return "";
    }

    /**
     * Requests another repaint every frame so animations and timers keep advancing, then draws by
     * state. States 6 and 7 raise their flags only after drawing their text.
     */
    public final void render(Graphics2 graphics) {
        super.engine.canvas.repaint();

        if (state == 1) {
            drawTechScreen(graphics);
            return;
        } else if (state == 2) {
            drawVictory(graphics);
            return;
        } else if (state == 3) {
            super.engine.drawWorld(graphics, false);
            dialog.draw(graphics);
            return;
        } else if (state == 4) {
            drawMessage(graphics);
            return;
        } else if (state == 5) {
            drawBestTimes(graphics);
            return;
        } else if (state == 6) {
            String msg = "";
            // Every index 0..4 maps to the same text; only an index outside that range shows
            // "undef".
            switch (languageIndex) {
                case 1:
                    msg = "Changing language...";
                    break;
                case 3:
                    msg = "Changing language...";
                    break;
                case 0:
                    msg = "Changing language...";
                    break;
                case 4:
                    msg = "Changing language...";
                    break;
                case 2:
                    msg = "Changing language...";
                    break;
                default:
                    msg = "undef";
            }
            drawCenteredTitle(graphics, msg);
            languageChanging = true;
            return;
        } else if (state == 7) {
            drawCenteredTitle(graphics, super.engine.strings.get("STR_EXITING"));
            exiting = true;
            return;
        } else if (state == 8) {
            drawCenteredTitle(graphics, super.engine.strings.get("STR_VALIDATING"));
            return;
        }
        if (state != 0) {
            return;
        }

        // Civ selection has its own layout: a dialog preview, the menu and a description.
        if (currentMenu == civMenu) {
            drawCivSelect(graphics);
            return;
        }

        // The main menu draws the world with the flag set to true. Other menus draw a continuable
        // game behind them, as the pause menu does, or otherwise the plain world.
        if (currentMenu == mainMenu) {
            super.engine.drawWorld(graphics, true);
        } else if (super.engine.gameState.continuable) {
            super.engine.gameState.render(graphics);
        } else {
            super.engine.drawWorld(graphics, false);
        }

        currentMenu.render(graphics);
    }

    /**
     * Puts one line in the vertical middle: with screenHeight 320 and lineHeight 16 the text sits
     * at y 152. Alignment 2 is set for the full-width draw and reset to 0 afterwards, because the
     * font object is shared through the engine.
     */
    private void drawCenteredTitle(Graphics2 graphics, String title) {
        drawBackground(graphics);
        int y = (super.engine.screenHeight - super.engine.font.lineHeight) / 2;
        super.engine.font.align = 2;
        super.engine.font.draw(graphics, title, 0, y, super.engine.screenWidth);
        super.engine.font.align = 0;
    }

    /**
     * Lays out the ten-slot high-score table. It measures the caption, fits rows into the
     * remaining height, sizes the columns, then draws the rows, the scroll arrows and the caption.
     */
    private void drawBestTimes(Graphics2 graphics) {
    	int w = super.engine.screenWidth;
    	int h = super.engine.screenHeight;
    	Font font = super.engine.font;
        super.engine.drawWorld(graphics, false);
        String title = super.engine.strings.get("STR_BEST_TIMES");
        super.engine.drawTitle(graphics, title);
        int count = 0;
        // Counts filled slots up to the first -1; slots after a gap are not counted.
        for (int i = 0; i < 10 && super.engine.highScores[i] != -1; i++) {
            count++;
        }
        TextBuilder caption = new TextBuilder();
        int captionHeight = 0;
        // With a fresh result, the caption shows the time when it missed the table (highlightRow
        // -1) or announces a new high score when it made it. Settings are saved here in the second
        // case. An empty table replaces any caption with the no-scores text.
        if (lastScore != -1) {
            if (highlightRow == -1) {
                caption.append(super.engine.strings.get("STR_YOUR_SCORE"));
                caption.append(":  ");
                caption.append(formatTime(lastScore));
            } else {
                caption.append(super.engine.strings.get("STR_NEW_HIGH_SCORE"));
                super.engine.saveSettings();
            }
        }
        if (count == 0) {
            caption.value = super.engine.strings.get("STR_NO_HS");
        }
        int captionOffset = 0;
        if (caption.length() > 0) {
            // The caption reserves its wrapped height plus one blank line.
            captionHeight = font.measure(caption.value, w);
            captionOffset = captionHeight + font.lineHeight;
        }
        int titleHeight = super.engine.titleHeight(title);
        int availableHeight = (h - titleHeight) - super.engine.getSoftKeyHeight() - captionOffset;
        int rowHeight = getButtonHeight();
        int spacing = getButtonHeight() / 5;
        // Runs once after each showScore. Example: availableHeight 200, rowHeight 20 and spacing 4
        // give 200 / 24 = 8 rows. A highlight at slot 9 asks for scrollTop 9 - 4 = 5, which is
        // clamped to 10 - 8 = 2 so the list ends at slot 9.
        if (visibleRows == -1) {
            int maxVisible = 10;
            visibleRows = availableHeight / (rowHeight + spacing);
            if (visibleRows > maxVisible) {
                visibleRows = maxVisible;
            }
            if (highlightRow != -1) {
                int maxScroll = 10 - visibleRows;
                scrollTop = highlightRow - (visibleRows / 2);
                if (scrollTop > maxScroll) {
                    scrollTop = maxScroll;
                }
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            }
        }
        // The column has one gap fewer than rows and is centred in the height left below the
        // title.
        int scoreColumnHeight = (rowHeight * visibleRows) + (spacing * (visibleRows - 1));
        int columnTop = titleHeight + ((availableHeight - scoreColumnHeight) / 2);
        // The number column is sized for "10.". The time column takes the widest of "00:00" and
        // the actual entries, so times with hours widen it.
        int numberWidth = font.measure("10.");
        int padding = font.spacing * 3;
        int timeWidth = font.measure("00:00");
        for (int i = 0; i < count; i++) {
            int width = font.measure(bestTimeTexts[i].value);
            if (width > timeWidth) {
                timeWidth = width;
            }
        }
        int levelWidth = 0;
        TextBuilder levelName = new TextBuilder();
        // The level column takes the widest "(name)" over all three difficulties, so columns do
        // not shift as entries change.
        for (int i = 0; i < 3; i++) {
            levelName.value = "(";
            levelName.append(super.engine.difficultyName(i));
            levelName.append(")");
            int width = font.measure(levelName.value);
            if (width > levelWidth) {
                levelWidth = width;
            }
        }
        // Columns are centred as one block, and numberX is the far end of the number column used
        // with alignment 1. Example: w 240 and contentWidth 180 give pad 30.
        int contentWidth = numberWidth + padding + timeWidth + padding + levelWidth;
        int pad = (w - contentWidth) / 2;
        int numberX = pad + numberWidth;
        int timeX = numberX + padding;
        int levelX = timeX + timeWidth + padding;
        int labelOffset = (rowHeight - font.lineHeight) / 2;
        TextBuilder rowLabel = new TextBuilder();
        int y = columnTop;
        // Boxes are wider than the content by two cap widths and four font spacings, and are
        // centred on their own.
        int boxWidth = contentWidth + getButtonWidth() * 2 + font.spacing * 4;
        int boxX = (w - boxWidth) / 2;
        // Each visible slot gets a box and a rank number, even past count; times and difficulty
        // names appear only for filled slots. The matched slot uses box type 0 and the rest type
        // 2.
        for (int i = 0; i < visibleRows; i++) {
            int index = scrollTop + i;
            int labelY = y + labelOffset;
            int type = 2;
            if (highlightRow == index) {
                type = 0;
            }
            drawTechBox(graphics, boxX, y, type, boxWidth);
            rowLabel.value = "";
            rowLabel.append(index + 1);
            rowLabel.append(".");
            font.align = 1;
            font.draw(graphics, rowLabel.value, numberX, labelY);
            font.align = 0;
            if (index < count) {
                font.draw(graphics, bestTimeTexts[index].value, timeX, labelY);
                int level = super.engine.highLevels[index];
                levelName.value = "(";
                levelName.append(super.engine.difficultyName(level));
                levelName.append(")");
                font.draw(graphics, levelName.value, levelX, labelY);
            }
            y += rowHeight + spacing;
        }
        int arrowY = h - arrowUp.getHeight() - 1;
        int upX;
        int downX;
        // When both arrows are needed they sit side by side at the centre; a single arrow is
        // centred on its own.
        if (scrollTop > 0 && scrollTop < 10 - visibleRows) {
            upX = (w / 2) - arrowUp.getWidth();
            downX = w / 2;
        } else {
            upX = (w - arrowUp.getWidth()) / 2;
            downX = (w - arrowDown.getWidth()) / 2;
        }
        if (scrollTop > 0) {
            arrowUp.draw(graphics, upX, arrowY);
        }
        if (scrollTop < 10 - visibleRows) {
            arrowDown.draw(graphics, downX, arrowY);
        }
        if (caption.length() > 0) {
            // The caption is centred in the gap between the table and the soft keys.
            int captionTop = columnTop + scoreColumnHeight;
            int captionY = captionTop + (((h - super.engine.getSoftKeyHeight()) - captionTop) - captionHeight) / 2;
            font.align = 2;
            font.draw(graphics, caption.value, 0, captionY, w);
            font.align = 0;
        }
    }

    /**
     * Splits seconds into parts. Example: 3725 gives 1 hour, remainder 125, 2 minutes and 5
     * seconds, so "1:02:05"; 59 gives "00:59". Hours appear only when non-zero and are not padded.
     */
    private TextBuilder formatTime(int seconds) {
        int hours = seconds / 3600;
        int remainder = seconds - (hours * 3600);
        int minutes = remainder / 60;
        int secs = remainder - (minutes * 60);
        TextBuilder label = new TextBuilder();
        if (hours > 0) {
            label.append(hours);
            label.append(":");
        }
        appendTwoDigits(label, minutes);
        label.append(":");
        appendTwoDigits(label, secs);
        return label;
    }

    /**
     * Prefixes "0" to values under 10, so 7 becomes "07".
     */
    private static void appendTwoDigits(TextBuilder builder, int value) {
        if (value < 10) {
            builder.append("0");
        }
        builder.append(value);
    }

    /**
     * Centres the possibly wrapped confirmText in the height above the soft keys.
     */
    private void drawMessage(Graphics2 graphics) {
    	int w = super.engine.screenWidth;
    	int h = super.engine.screenHeight;
    	Font font = super.engine.font;
        drawBackground(graphics);
        int textHeight = font.measure(confirmText, w);
        int area = h - super.engine.getSoftKeyHeight();
        int y = (area - textHeight) / 2;
        font.align = 2;
        font.draw(graphics, confirmText, 0, y, w);
        font.align = 0;
    }

    /**
     * Config mode 0 fills the screen with a solid colour; other modes draw the world instead.
     */
    private void drawBackground(Graphics2 graphics) {
    	int w = super.engine.screenWidth;
        int h = super.engine.screenHeight;
        if (super.engine.config.mode == 0) {
            graphics.setColor(3030086);
            graphics.fillRect(0, 0, w, h);
            return;
        }
        super.engine.drawWorld(graphics, false);
    }

    /**
     * Menu ids 8..11 map to civIndex 0..3, which picks both the dialog preview and the description
     * key; for example id 10 reads "STR_CIVDESC_2". Outside compact mode, the preview has an arrow
     * on each side, a quarter of the dialog width away: draw for the left one, drawAlt for the
     * right.
     */
    private void drawCivSelect(Graphics2 graphics) {
        super.engine.drawWorld(graphics, false);
        int w = super.engine.screenWidth;
        int h = super.engine.screenHeight;
        int textWidth = w - 8;
        Font font = super.engine.font;
        int bannerHeight = font.lineHeight;
        int civIndex = civMenu.page.getSelectedId() - 8;
        String title = super.engine.strings.get("STR_SELECT_CIV");
        super.engine.drawTitle(graphics, title);
        int titleHeight = super.engine.titleHeight(title);
        int dialogRenderWidth = super.engine.gameState.dialogBox.width;
        int dialogRenderHeight = super.engine.gameState.dialogBox.height;
        int dialogLeft = (w - dialogRenderWidth) / 2;
        if (!Config.isCompact()) {
            super.engine.gameState.drawDialog(graphics, dialogLeft, titleHeight, civIndex, 0);
            Sprite arrow = super.engine.prevArrow;
            int margin = dialogRenderWidth / 4;
            int leftX = (dialogLeft - margin) - arrow.getWidth();
            int rightX = dialogLeft + dialogRenderWidth + margin;
            int arrowY = titleHeight + ((dialogRenderHeight - arrow.getHeight()) / 2);
            arrow.draw(graphics, leftX, arrowY);
            arrow.drawAlt(graphics, rightX, arrowY);
        }
        // The menu goes one line below the dialog area. The description is centred in the space
        // left above the soft keys, with 4 on each side.
        int bannerTop = titleHeight + dialogRenderHeight + bannerHeight;
        int menuX = civMenu.page.menuX;
        civMenu.draw(graphics, menuX, bannerTop);
        int descriptionTop = bannerTop + this.bannerLeft.getHeight();
        TextBuilder descriptionKey = new TextBuilder();
        descriptionKey.value = "STR_CIVDESC_";
        descriptionKey.append(civIndex);
        String description = super.engine.strings.get(descriptionKey.value);
        int descriptionHeight = font.measure(description, textWidth);
        int area = h - descriptionTop - super.engine.getSoftKeyHeight();
        int descriptionY = descriptionTop + ((area - descriptionHeight) / 2);
        font.align = 2;
        font.draw(graphics, description, 4, descriptionY, textWidth);
        font.align = 0;
    }

    /**
     * Heading depends on mode: picking an unlock, viewing the player's tree (techOwner 0) or
     * viewing the enemy's tree.
     */
    private String getTechTitle() {
        if (selectingTech) {
            return super.engine.strings.get("STR_SELECT_TECH_TITLE");
        }
        if (techOwner == 0) {
            return super.engine.strings.get("STR_TECH_TITLE");
        }
        return super.engine.strings.get("STR_ENEMY_TECH_TITLE");
    }

    /**
     * Draws the heading "name level", where level is techLevels + 1 so index 0 shows as 1. Below
     * it come the three rows, separated by a quarter of a button height, then the description.
     * Compact mode skips the title and the icons, since their sprites are never loaded there.
     */
    private void drawTechScreen(Graphics2 graphics) {
    	Font font = super.engine.font;
        int w = super.engine.screenWidth;
        int h = super.engine.screenHeight;
        super.engine.drawWorld(graphics, false);
        int buttonHeight = getButtonHeight();
        int spacing = buttonHeight / 4;
        int titleHeight = 0;
        if (!Config.isCompact()) {
            String title = getTechTitle();
            super.engine.drawTitle(graphics, title);
            titleHeight = super.engine.titleHeight(title);
        }
        int y = titleHeight + (font.lineHeight / 2);
        String techName = null;
        Sprite icon = null;
        switch (techType) {
            case 0:
                techName = super.engine.strings.get("STR_TECHTYPE_0");
                icon = iconWeapons;
                break;
            case 1:
                techName = super.engine.strings.get("STR_TECHTYPE_1");
                icon = iconScience;
                break;
            case 2:
                techName = super.engine.strings.get("STR_TECHTYPE_2");
                icon = iconEngineering;
                break;
            default:
        }
        TextBuilder label = new TextBuilder();
        label.value = techName;
        label.append(" ");
        label.append(techLevels[techType] + 1);
        int labelWidth = font.measure(label.value);
        font.align = 2;
        font.draw(graphics, label.value, 0, y, w);
        font.align = 0;

        if (!Config.isCompact()) {
            // Both icons are drawn one font spacing from the label, one on each side, and centred
            // on the line.
            int iconY = y + ((font.lineHeight - icon.getHeight()) / 2);
            int leftIconX = ((w - labelWidth) / 2) - font.spacing - icon.getWidth();
            int rightIconX = ((w + labelWidth) / 2) + font.spacing;
            icon.draw(graphics, leftIconX, iconY);
            icon.draw(graphics, rightIconX, iconY);
        }
        y += font.lineHeight;
        y += font.lineHeight / 2;
        drawTechColumn(graphics, y, 0);
        y += buttonHeight + spacing;
        drawTechColumn(graphics, y, 1);
        y += buttonHeight + spacing;
        drawTechColumn(graphics, y, 2);
        y += buttonHeight;
        int area = h - super.engine.getSoftKeyHeight() - y;
        String description = null;
        // An error message replaces the description until the next tech key clears techError.
        if (techError == 1) {
            description = super.engine.strings.get("STR_TECH_ALREADY_HAVE");
        } else if (techError == 2) {
            description = super.engine.strings.get("STR_TECH_INACCESSABLE");
        } else if (techError == 3) {
            description = super.engine.strings.get("STR_TECH_DIFFLEVEL");
        } else {
            description = super.engine.techDescription(techType, techLevels[techType]);
        }
        int descriptionWidth = w - 8;
        int descriptionHeight = font.measure(description, descriptionWidth);
        int descriptionY = y + ((area - descriptionHeight) / 2);
        font.align = 2;
        font.draw(graphics, description, 4, descriptionY, descriptionWidth);
        font.align = 0;
    }

    /**
     * Draws one row of ten boxes as a strip, shifted so the focused index sits at baseX, the
     * centred slot. Example: techBoxWidth 60 and arrow width 10 give spacing 15 and a step of 75,
     * so index 3 starts the strip 225 left of baseX.
     */
    private void drawTechColumn(Graphics2 graphics, int y, int type) {
    	Font font = super.engine.font;
    	int w = super.engine.screenWidth;
        int spacing = arrowLarge.getWidth() + (arrowLarge.getWidth() / 2);
        int labelY = y + ((getButtonHeight() - font.lineHeight) / 2);
        int arrowY = y + ((getButtonHeight() - arrowLarge.getHeight()) / 2);
        int baseX = (w - techBoxWidth) / 2;
        int index = techLevels[type];
        if (index < 0) {
            index = 0;
        }
        int startX = baseX - (index * (techBoxWidth + spacing));
        // Slide the row while the selection change animates
        if (type == techType && !techScroll.isDone()) {
            // The offset is the remaining share of one step. When remaining equals duration, the
            // strip sits exactly where the previous index put it, then slides to the new one.
            int adjust = techBoxWidth + spacing;
            adjust = (techScroll.remaining() * adjust) / techScroll.duration;
            if (scrollingDown) {
                adjust = -adjust;
            }
            startX += adjust;
        }
        int current = 0;
        switch (type) {
            case 0:
                current = getTechLevel(0);
                break;
            case 1:
                current = getTechLevel(1);
                break;
            case 2:
                current = getTechLevel(2);
                break;
            default:
                return;
        }
        int x = startX;
        // Boxes wholly off screen are skipped but x still advances. Arrows between neighbouring
        // boxes are drawn whether or not those boxes show.
        for (int i = 0; i < 10; i++) {
            boolean visible = true;
            if (x < -techBoxWidth) {
                visible = false;
            }
            if (x > w) {
                visible = false;
            }
            if (visible) {
                boolean available = true;
                // Availability uses maxTech of gameState.currentCiv for every row, whichever owner
                // is being viewed.
                if (i > super.engine.gameState.maxTech[super.engine.gameState.currentCiv]) {
                    available = false;
                }
                // Levels up to the current one are gold (0). The next level is green (1) only
                // while selecting; the rest are gray (2). Unavailable levels become type 3. The
                // focus frame (4) goes on top, and outside compact mode a dither (5) covers
                // unavailable boxes after their name is drawn.
                int boxType = 0;
                if (current >= i) {
                    boxType = 0;
                } else if (selectingTech && current + 1 == i) {
                    boxType = 1;
                } else {
                    boxType = 2;
                }
                if (!available) {
                    boxType = 3;
                }
                drawTechBox(graphics, x, y, boxType, techBoxWidth);
                if (techType == type && i == index) {
                    drawTechBox(graphics, x, y, 4, techBoxWidth);
                }
                String name = super.engine.techName(type, i);
                font.align = 2;
                font.draw(graphics, name, x, labelY, techBoxWidth);
                font.align = 0;
                if (!Config.isCompact() && !available) {
                    drawTechBox(graphics, x, y, 5, techBoxWidth);
                }
            }

            x += techBoxWidth;
            if (i != 9) {
                int arrowX = x + (spacing - arrowLarge.getWidth()) / 2;
                arrowLarge.draw(graphics, arrowX, arrowY);
            }
            x += spacing;
        }
    }

    /**
     * In selection mode it reads the engine arrays for techOwner; otherwise it reads that civ's
     * live fields. It returns -1 for a type outside 0..2.
     */
    private int getTechLevel(int type) {
        if (selectingTech) {
            switch (type) {
                case 0:
                    return super.engine.techA[techOwner];
                case 1:
                    return super.engine.techB[techOwner];
                case 2:
                    return super.engine.techC[techOwner];
                default:
            }
        } else {
            switch (type) {
                case 0:
                    return super.engine.gameState.civs[techOwner].techA;
                case 1:
                    return super.engine.gameState.civs[techOwner].techB;
                case 2:
                    return super.engine.gameState.civs[techOwner].techC;
                default:
            }
        }
        return -1;
    }

    /**
     * Fills the background, draws the victory layout with the player's castle, then the fireworks,
     * the title and a banner-framed dialog for civ 0. Compact mode uses a fixed colour and stops
     * after the title.
     */
    private void drawVictory(Graphics2 graphics) {
    	int w = super.engine.screenWidth;
        int h = super.engine.screenHeight;
        GameState gs = super.engine.gameState;
        if (Config.isCompact()) {
            graphics.setColor(14085631);
        } else {
            graphics.setColor(gs.footerBar.color);
        }
        graphics.fillRect(0, 0, w, h);

        if (!Config.isCompact()) {
            // Header and footer bars are drawn at the same y, above the bottom margin.
            int barY = h - gs.footerBar.height - (2 * gs.margin);
            gs.headerBar.draw(graphics, 0, barY);
            gs.footerBar.draw(graphics, 0, barY);
        }
        int x = (w - victoryLayout.width) / 2;
        int y = h - victoryLayout.height;
        Sprite castle = gs.civs[0].icon;
        // The "castle" slot of the layout gets civ 0's icon before the layout draws its own parts.
        victoryLayout.draw(graphics, castle, "castle", x, y);
        victoryLayout.draw(graphics, x, y);
        if (!Config.isCompact()) {
            for (int i = 0; i < 5; i++) {
                Sprite frame = fireworks[i].currentFrame();
                if (frame != null) {
                    int fx = fireworkX[i] - (frame.getWidth() / 2);
                    int fy = fireworkY[i] - (frame.getHeight() / 2);
                    frame.draw(graphics, fx, fy);
                }
            }
        }
        String message = super.engine.strings.get("STR_WIN_WAR");
        super.engine.drawTitle(graphics, message);
        int messageHeight = super.engine.titleHeight(message);
        // y starts half a title line above the title's bottom. The dialog is then centred between
        // that point and the top of the victory layout.
        y = messageHeight - super.engine.titleFont.lineHeight / 2;
        int dialogWidth = gs.dialogBox.width;
        int dialogHeight = gs.dialogBox.height;
        if (Config.isCompact()) {
            return;
        }
        x = (w - dialogWidth) / 2;
        y = y + (h - victoryLayout.height - y - dialogHeight) / 2;
        int leftBannerX = x - bannerLeft.getWidth();
        int rightBannerX = x + dialogWidth;
        int bannerY = y + ((dialogHeight - bannerLeft.getHeight()) / 2);
        bannerLeft.draw(graphics, leftBannerX, bannerY);
        bannerLeft.drawAlt(graphics, rightBannerX, bannerY);
        gs.drawDialog(graphics, x, y, gs.civs[0].mapId, 0);
    }

    /**
     * Prepares the menu first so it is ready when the screen is shown.
     */
    public final void openWithMenu(MenuPanel menu) {
        showMenu(menu);
        super.engine.screenStack.show(this);
    }

    public final void enterState(int state) {
        this.state = state;
        // Winning level 1 sets levelComplete, which handleMenuAction checks before allowing the
        // hard difficulty (id 5).
        if (this.state == 2) {
            super.engine.recordVictory();
            if (super.engine.currentLevel == 1) {
                super.engine.levelComplete = true;
            }
            if (!Config.isCompact()) {
                // Stagger the fireworks so they do not all burst at once
                int step = fireworks[0].totalDuration() / 5;
                for (int i = 0; i < 5; i++) {
                    spawnFirework(i);
                    fireworks[i].timer.setElapsed(step * i);
                }
            }
            super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_QUIT"));
        }
        super.engine.screenStack.show(this);
    }

    /**
     * Switches to the table, re-formats every filled slot and forces a new row measurement. The
     * highlight is the first filled slot whose score and level both match; a result of -1 skips
     * the search.
     */
    private void showScore(int lastScore, int lastLevel) {
        this.lastScore = lastScore;
        this.lastLevel = lastLevel;
        state = 5;
        scrollTop = 0;
        visibleRows = -1;
        for (int i = 0; i < 10; i++) {
            if (super.engine.highScores[i] != -1) {
                bestTimeTexts[i].set(formatTime(super.engine.highScores[i]));
            }
        }
        highlightRow = -1;
        if (this.lastScore != -1) {
            for (int i = 0; i < 10 && super.engine.highScores[i] != -1; i++) {
                if (super.engine.highScores[i] == this.lastScore && super.engine.highLevels[i] == this.lastLevel) {
                    highlightRow = i;
                    break;
                }
            }
        }
        super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_DONE"));
    }

    /**
     * Loads the text into the scroll panel with the arrow sprites, and remembers where closeDialog
     * should return.
     */
    private void showTextPage(String title, String text, MenuPanel returnMenu) {
        this.dialogReturn = returnMenu;
        dialog.load(super.engine.font, arrowUp, arrowDown, text, title, 16711935);
        super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_BACK"));
        state = 3;
    }

    /**
     * Clears languageChanging so render must show the message before update switches the language.
     * The soft keys are hidden meanwhile.
     */
    private void enterLanguageChange() {
        state = 6;
        languageChanging = false;
        super.engine.setSoftKeys(null, null, null);
    }

    /**
     * Resets both exit flags so the exit text is drawn before update quits.
     */
    private void startExit() {
        state = 7;
        exiting = false;
        exitDone = false;
        super.engine.setSoftKeys(null, null, null);
    }

    public final void openConfirm(int type) {
        setConfirm(type);
        super.engine.screenStack.show(this);
    }

    /**
     * Always enters state 4. Question types 0, 1 and 5 get YES on the left and NO on the right.
     * Types 2 and 3 show a single right key, and type 4 offers retry on the left and exit on the
     * right. An unknown type is fatal.
     */
    private void setConfirm(int confirmType) {
        this.confirmType = confirmType;
        state = 4;
        Strings strings = super.engine.strings;
        switch (this.confirmType) {
            case 0:
                confirmText = strings.get("STR_ENABLE_SOUND");
                super.engine.setSoftKeys(strings.get("STR_YES"), null, strings.get("STR_NO"));
                return;
            case 1:
                confirmText = strings.get("STR_ABANDON_CONFIRM");
                super.engine.setSoftKeys(strings.get("STR_YES"), null, strings.get("STR_NO"));
                return;
            case 2:
                confirmText = strings.get("STR_HARD_ERROR");
                super.engine.setSoftKeys(null, null, strings.get("STR_BACK"));
                return;
            case 3:
                confirmText = strings.get("STR_MRC_DENIED");
                super.engine.setSoftKeys(null, null, strings.get("STR_EXIT"));
                return;
            case 4:
                confirmText = strings.get("STR_MRC_NETFAIL");
                super.engine.setSoftKeys(strings.get("STR_RETRY"), null, strings.get("STR_EXIT"));
                return;
            case 5:
                confirmText = strings.get("STR_EXIT_CONFIRM");
                super.engine.setSoftKeys(strings.get("STR_YES"), null, strings.get("STR_NO"));
                return;
            default:
                GameEngine.fatal("unknown confirm state");
                return;
        }
    }

    /**
     * Example: w 240 gives marginX 24 and rangeX 192, so x = 24 + nextRandom() % 192. The vertical
     * range runs from one title line down to one title line below the top of the victory layout.
     */
    private void spawnFirework(int index) {
        if (Config.isCompact()) {
            return;
        }
        int w = super.engine.screenWidth;
        int h = super.engine.screenHeight;
        int marginX = w / 10;
        int rangeX = w - marginX * 2;
        int bottom = h - victoryLayout.height + super.engine.titleFont.lineHeight;
        int top = super.engine.titleFont.lineHeight;
        int rangeY = bottom - top;
        fireworkX[index] = marginX + super.engine.nextRandom() % rangeX;
        fireworkY[index] = top + super.engine.nextRandom() % rangeY;
        fireworks[index].restart();
    }

    /**
     * Opens selection mode for the player (owner 0).
     */
    public final void openTechSelection() {
        techOwner = 0;
        startTechScreen(true);
        super.engine.screenStack.show(this);
    }

    /**
     * In selection mode each row starts one past the owned level. Example: owned 9 gives 10,
     * clamped to 9; a view of level -1 is clamped to 0. Quit is offered when selecting and Back
     * when viewing.
     */
    private void startTechScreen(boolean selectingTech) {
        techUnlocking = false;
        state = 1;
        this.selectingTech = selectingTech;
        techLevels[0] = getTechLevel(0);
        techLevels[1] = getTechLevel(1);
        techLevels[2] = getTechLevel(2);
        if (this.selectingTech) {
            for (int i = 0; i < 3; i++) {
                techLevels[i]++;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (techLevels[i] < 0) {
                techLevels[i] = 0;
            }
            if (techLevels[i] > 9) {
                techLevels[i] = 9;
            }
        }
        techError = 0;
        if (this.selectingTech) {
            super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_QUIT"));
            return;
        }
        super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_BACK"));
    }

    /**
     * Starts validation (or launches directly), then shows this screen.
     */
    public final void openValidation() {
        runMrcCheck();
        super.engine.screenStack.show(this);
    }

    /**
     * Skips the network unless the MRC_ACTIVE property equals "TRUE"; a missing URL or carrier is
     * fatal. The query gets auth, carrier, a subid only when the carrier is "cing", then os and
     * ver. State 8 then lets update poll the fetch with the soft keys hidden.
     */
    private void runMrcCheck() {
        if (!TextBuilder.equalsText(GameEngine.getProperty("MRC_ACTIVE"), "TRUE")) {
            finishValidation();
            return;
        }
        String url = GameEngine.getProperty("MRC_URL");
        if (url == null) {
            GameEngine.fatal("MRC is active, but MRC_URL is not set in jad.");
            return;
        }
        String carrier = GameEngine.getProperty("MRC_CARRIER");
        if (carrier == null) {
            GameEngine.fatal("MRC is active, but MRC_CARRIER is not set in jad.");
            return;
        }
        String auth = AuthSigner.sign("YOUR_APP_ID", "YOUR_SECRET_KEY");
        String deviceId = GameEngine.getProperty("CarrierDeviceId");
        if (deviceId == null) {
            deviceId = "TESTID-ebxxoi";
        }
        String request = url + "?";
        request = request + "auth=" + auth;
        request = request + "&carrier=" + carrier;
        if (carrier.equals("cing")) {
            request = request + "&subid=" + deviceId;
        }
        request = request + "&os=j2me";
        request = request + "&ver=1.0";
        mrcRequest.fetch(request, responseBuffer);
        state = 8;
        super.engine.setSoftKeys(null, null, null);
    }

    /**
     * Acts only while this screen is on top showing the denied or network-failure message, and
     * launches anyway.
     */
    public final void bypassValidation() {
        if (super.engine.screenStack.top() == this && state == 4 && (confirmType == 3 || confirmType == 4)) {
            finishValidation();
        }
    }

    private void finishValidation() {
        super.engine.launch();
    }

    /**
     * Always returns to state 0. A null menu just clears the soft keys. The main and options menus
     * get their items re-added on every call; the other menus keep the items set up in buildMenus.
     */
    private void showMenu(MenuPanel menu) {
        state = 0;
        this.currentMenu = menu;
        if (menu == null) {
            super.engine.setSoftKeys(null, null, null);
            return;
        }
        if (menu == mainMenu) {
            // The main menu marks the game as not continuable. Continue appears only when
            // savedGame is not -100, and the lobby only when FGApp.isLobbyAvailable() is true.
            super.engine.gameState.continuable = false;
            Strings strings = super.engine.strings;
            layoutMenu(mainMenu);
            if (super.engine.savedGame != -100) {
                mainMenu.page.addItem(strings.get("STR_CONTINUE"), 17);
            }
            mainMenu.page.addItem(strings.get("STR_CAMPAIGN"), 7);
            mainMenu.page.addItem(strings.get("STR_QUICKPLAY"), 13);
            mainMenu.page.addItem(strings.get("STR_OPTIONS"), 14);
            mainMenu.page.addItem(strings.get("STR_HELP"), 15);
            mainMenu.page.addItem(strings.get("STR_ABOUT"), 28);
            if (FGApp.isLobbyAvailable()) {
                mainMenu.page.addItem("Game Lobby", 29);
            }
            mainMenu.page.addItem(strings.get("STR_EXIT"), 2);
            mainMenu.layout();
            // Center the menu in the space below the title
            int top = super.engine.config.getY("title") + super.engine.config.itemHeight("title");
            // Example: screenHeight 320, top 100 and menu height 120 give menuY 100 + (320 - 100 -
            // 120) / 2 = 150.
            int menuY = top + (super.engine.screenHeight - top - mainMenu.height) / 2;
            int menuX = (super.engine.screenWidth - mainMenu.width) / 2;
            mainMenu.setPosition(menuX, menuY);
            super.engine.setSoftKeys(null, null, strings.get("STR_EXIT"));
            return;
        }
        if (menu == defeatMenu) {
            super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_BACK"));
            return;
        }
        if (menu == optionsMenu) {
            Strings strings = super.engine.strings;
            layoutMenu(optionsMenu);
            // The sound item carries the action it performs: id 25 when sound is on (turns it off)
            // and id 26 when it is off.
            if (super.engine.resources.soundEnabled) {
                optionsMenu.page.addItem(strings.get("STR_SOUND_IS_ON"), 25);
            } else {
                optionsMenu.page.addItem(strings.get("STR_SOUND_IS_OFF"), 26);
            }
            optionsMenu.page.addItem(strings.get("STR_BEST_TIMES"), 33);
            if (!super.engine.hasSingleLanguage()) {
                optionsMenu.page.addItem(strings.get("STR_LANGUAGE"), 39);
            }
            optionsMenu.page.setTitle(strings.get("STR_OPTIONS"));
            optionsMenu.layout();
            super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_BACK"));
            return;
        }
        if (menu == helpMenu) {
            // Help and pause both reopen with their first item selected.
            helpMenu.page.select(30);
            super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_BACK"));
            return;
        }
        if (menu == pauseMenu) {
            pauseMenu.page.select(12);
            super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_BACK"));
            return;
        }
        super.engine.setSoftKeys(null, null, super.engine.strings.get("STR_BACK"));
    }

    /**
     * Routes keys by state; states other than 0..5 ignore keys.
     */
    public final void handleKey(int key) {
        if (state == 1) {
            handleTechKey(key);
            return;
        } else if (state == 2) {
            if (key == super.engine.rightSoftKey || key == super.engine.fireKey) {
                showScore(super.engine.getScore(), super.engine.currentLevel);
            }
        } else if (state == 3) {
            if (key == super.engine.rightSoftKey || key == super.engine.fireKey) {
                closeDialog();
            } else {
                dialog.handleKey(key);
            }
            return;
        } else if (state == 4) {
            // For the sound question, the left key enables sound and the right disables it. Both
            // save settings and refresh audio.
            if (confirmType == 0) {
                if (key == super.engine.leftSoftKey) {
                    super.engine.resources.setSoundEnabled(true);
                    super.engine.saveSettings();
                    super.engine.refreshAudio();
                    return;
                }
                if (key == super.engine.rightSoftKey) {
                    super.engine.resources.setSoundEnabled(false);
                    super.engine.saveSettings();
                    super.engine.refreshAudio();
                    return;
                }
            } else if (confirmType == 1) {
                if (key == super.engine.leftSoftKey) {
                    startNewGame();
                    return;
                }
                if (key == super.engine.rightSoftKey) {
                    showMenu(mainMenu);
                    return;
                }
            } else if (confirmType == 2) {
                if (key == super.engine.rightSoftKey) {
                    showMenu(difficultyMenu);
                    return;
                }
            } else if (confirmType == 3) {
                if (key == super.engine.rightSoftKey) {
                    GameEngine.quit();
                    return;
                }
            } else if (confirmType == 4) {
                // Retry runs validation again, which either launches or returns to state 8.
                if (key == super.engine.leftSoftKey) {
                    runMrcCheck();
                }
                if (key == super.engine.rightSoftKey) {
                    GameEngine.quit();
                    return;
                }
            } else if (confirmType == 5) {
                if (key == super.engine.leftSoftKey) {
                    startExit();
                    return;
                }
                if (key == super.engine.rightSoftKey) {
                    showMenu(mainMenu);
                }
            }
            return;
        } else if (state == 5) {
            // Scrolling is possible only after the first draw has measured the rows. Right soft or
            // fire goes back to options when the table came from there (lastScore -1), otherwise
            // to the main menu.
            if (visibleRows != -1) {
                if (key == Canvas.UP) {
                    scrollTop--;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                } else if (key == Canvas.DOWN) {
                    scrollTop++;
                    int maxScroll = 10 - visibleRows;
                    if (scrollTop > maxScroll) {
                        scrollTop = maxScroll;
                    }
                }
            }
            if (key != super.engine.rightSoftKey && key != super.engine.fireKey) {
                return;
            }
            if (lastScore == -1) {
                showMenu(optionsMenu);
                return;
            }
            showMenu(mainMenu);
            return;
        }
        if (state != 0) {
            return;
        }

        // The civilization list is laid out horizontally
        if (currentMenu == civMenu) {
            if (key == Canvas.LEFT) {
                key = Canvas.UP;
            } else if (key == Canvas.RIGHT) {
                key = Canvas.DOWN;
            }
        }

        // The menu moves its selection first, so fire acts on the item now selected.
        currentMenu.handleKey(key);

        if (key == super.engine.fireKey) {
            handleMenuAction(currentMenu.page.getSelectedId());
        }

        // Back keys (right soft, clear, end) go by menu. Main asks to exit, civ goes to main, and
        // difficulty goes to civ or main depending on civChosen. Pause resumes the game, options
        // returns to pause or main, defeat goes to main, help to its opener and language to
        // options.
        if (key == super.engine.rightSoftKey || key == super.engine.clearKey || key == super.engine.endKey) {
            if (currentMenu == mainMenu) {
                setConfirm(5);
                return;
            }
            if (currentMenu == civMenu) {
                showMenu(mainMenu);
                return;
            }
            if (currentMenu == difficultyMenu) {
                if (civChosen) {
                    showMenu(civMenu);
                    return;
                } else {
                    showMenu(mainMenu);
                    return;
                }
            }
            if (currentMenu == pauseMenu) {
                handleMenuAction(12);
                return;
            }
            if (currentMenu == optionsMenu) {
                if (optionsFromPause) {
                    showMenu(pauseMenu);
                    return;
                }
                showMenu(mainMenu);
                return;
            }
            if (currentMenu == defeatMenu) {
                showMenu(mainMenu);
                return;
            }
            if (currentMenu == helpMenu) {
                showMenu(helpReturnMenu);
                return;
            }
            if (currentMenu == languageMenu) {
                showMenu(optionsMenu);
                return;
            }
        }
    }

    /**
     * Ignores everything during the unlock delay. Right soft leaves to the main menu when
     * selecting and to the pause menu when viewing. LEFT and RIGHT move within 0..9 and start the
     * slide.
     */
    private void handleTechKey(int key) {
        if (techUnlocking) {
            return;
        }
        if (key == super.engine.rightSoftKey) {
            if (selectingTech) {
                showMenu(mainMenu);
            } else {
                showMenu(pauseMenu);
            }
            return;
        }
        techError = 0;
        if (key == Canvas.LEFT) {
            if (techLevels[techType] > 0) {
                techLevels[techType]--;
                techScroll.set(300);
                scrollingDown = true;
            }
        } else if (key == Canvas.RIGHT) {
            if (techLevels[techType] < 9) {
                techLevels[techType]++;
                techScroll.set(300);
                scrollingDown = false;
            }
        }

        // While the slide runs, UP, DOWN and fire are ignored; LEFT and RIGHT still move and
        // restart it.
        if (!techScroll.isDone()) {
            return;
        }

        if (key == Canvas.DOWN) {
            techType++;
            if (techType >= 3) {
                techType = 0;
            }
        } else if (key == Canvas.UP) {
            techType--;
            if (techType < 0) {
                techType = 2;
            }
        }

        if (key == super.engine.fireKey) {
            if (selectingTech) {
                int selected = techLevels[techType];
                int[] unlocks = null;
                switch (techType) {
                    case 0:
                        unlocks = super.engine.techA;
                        break;
                    case 1:
                        unlocks = super.engine.techB;
                        break;
                    case 2:
                        unlocks = super.engine.techC;
                        break;
                    default:
                        return;
                }
                // Checks against the player's slot 0. Example with unlocks[0] = 2: choosing 2 or
                // less gives "already have"; choosing 3 unlocks it (the slot becomes 3) unless 3
                // exceeds maxTech; choosing 4 gives "inaccessible". The maxTech test comes first,
                // so a distant level above the cap reports the difficulty message.
                if (selected <= unlocks[0]) {
                    techError = 1;
                } else if (selected > super.engine.gameState.maxTech[super.engine.gameState.currentCiv]) {
                    techError = 3;
                } else if (selected > unlocks[0] + 1) {
                    techError = 2;
                } else {
                    unlocks[0]++;
                }
                // A successful unlock blocks keys, plays sound 11 and lets update call
                // continueGame once unlockTimer is done.
                if (techError == 0) {
                    unlockTimer.set(200);
                    techUnlocking = true;
                    super.engine.playSound(11);
                }
                return;
            }
            // In view mode, fire returns to the game.
            setScreen(super.engine.gameState);
        }
    }

    /**
     * Resets the scroll panel before returning to the menu that opened it.
     */
    private void closeDialog() {
        dialog.reset();
        showMenu(dialogReturn);
    }

    /**
     * Queues every image this screen needs; loadResources must read the same names. Compact mode
     * skips button, icon and firework images.
     */
    public final void requestResources(AssetLoader loader) {
        loader.request("bannerL.png");
        loader.request("bannerM.png");
        if (!Config.isCompact()) {
            loader.request("buttonGoldL.png");
            loader.request("buttonGoldM.png");
            loader.request("buttonGrayL.png");
            loader.request("buttonGrayM.png");
            loader.request("buttonGreenL.png");
            loader.request("buttonGreenM.png");
            loader.request("buttonBorderL.png");
            loader.request("buttonBorderM.png");
            loader.request("buttonDitherL.png");
            loader.request("buttonDitherM.png");
        }
        loader.request("arrowLarge.png");
        if (!Config.isCompact()) {
            loader.request("iconWeapons.png");
            loader.request("iconScience.png");
            loader.request("iconEngineering.png");
        }
        victoryLayout.load("victory.lyt");
        victoryLayout.select("castle");
        victoryLayout.requestResources(loader);
        if (!Config.isCompact()) {
            loader.request("fireworks1.png");
            loader.request("fireworks2.png");
            loader.request("fireworks3.png");
        }
        loader.request("arrowUp.png");
        loader.request("arrowDown.png");
    }

    /**
     * Picks up the loaded sprites, builds the firework animation, measures techBoxWidth and
     * finally builds the menus.
     */
    public final void loadResources(AssetLoader loader) {
        bannerLeft = loader.getSprite("bannerL.png");
        bannerMiddle = loader.getSprite("bannerM.png");
        if (!Config.isCompact()) {
            goldButtonLeft = loader.getSprite("buttonGoldL.png");
            goldButtonMiddle = loader.getSprite("buttonGoldM.png");
            grayButtonLeft = loader.getSprite("buttonGrayL.png");
            grayButtonMiddle = loader.getSprite("buttonGrayM.png");
            greenButtonLeft = loader.getSprite("buttonGreenL.png");
            greenButtonMiddle = loader.getSprite("buttonGreenM.png");
            borderButtonLeft = loader.getSprite("buttonBorderL.png");
            borderButtonMiddle = loader.getSprite("buttonBorderM.png");
            ditherButtonLeft = loader.getSprite("buttonDitherL.png");
            ditherButtonMiddle = loader.getSprite("buttonDitherM.png");
        }
        arrowLarge = loader.getSprite("arrowLarge.png");
        if (!Config.isCompact()) {
            iconWeapons = loader.getSprite("iconWeapons.png");
            iconScience = loader.getSprite("iconScience.png");
            iconEngineering = loader.getSprite("iconEngineering.png");
        }
        victoryLayout.loadResources(loader);
        if (!Config.isCompact()) {
            // Three frames plus two null frames. drawVictory skips null frames, which gives a
            // pause between bursts; the other four animations copy this frame list.
            fireworks[0].setInterval(120);
            fireworks[0].addSprite(loader.getSprite("fireworks1.png"));
            fireworks[0].addSprite(loader.getSprite("fireworks2.png"));
            fireworks[0].addSprite(loader.getSprite("fireworks3.png"));
            fireworks[0].addSprite(null);
            fireworks[0].addSprite(null);
            for (int i = 1; i < 5; i++) {
                fireworks[i].copyFrom(fireworks[0]);
            }
        }
        arrowUp = loader.getSprite("arrowUp.png");
        arrowDown = loader.getSprite("arrowDown.png");
        // Example: widest name 50 and a cap width of 6 give techBoxWidth 62; in compact mode it
        // would be 53.
        int maxLabelWidth = 0;
        for (int type = 0; type < 3; type++) {
            for (int level = 0; level < 10; level++) {
                String name = super.engine.techName(type, level);
                int nameWidth = super.engine.font.measure(name);
                if (maxLabelWidth < nameWidth) {
                    maxLabelWidth = nameWidth;
                }
            }
        }
        if (Config.isCompact()) {
            techBoxWidth = 3 + maxLabelWidth;
        } else {
            techBoxWidth = goldButtonLeft.getWidth() * 2 + maxLabelWidth;
        }
        buildMenus();
    }

    /**
     * Sets up the fixed menus. Difficulty ids are 3..5 and civ ids 8..11; civ wraps so LEFT and
     * RIGHT cycle through it. Language ids 34..38 are added only for installed languages, and
     * handleMenuAction turns each id back into a language index by subtracting 34.
     */
    private void buildMenus() {
    	Strings strings = super.engine.strings;
    	layoutMenu(difficultyMenu);
        difficultyMenu.page.addItem(strings.get("STR_EASY"), 3);
        difficultyMenu.page.addItem(strings.get("STR_MEDIUM"), 4);
        difficultyMenu.page.addItem(strings.get("STR_HARD"), 5);
        difficultyMenu.page.setTitle(strings.get("STR_DIFFICULTY"));
        difficultyMenu.layout();
        layoutMenu(civMenu);
        civMenu.page.addItem(strings.get("STR_CIVNAME_0"), 8);
        civMenu.page.addItem(strings.get("STR_CIVNAME_1"), 9);
        civMenu.page.addItem(strings.get("STR_CIVNAME_2"), 10);
        civMenu.page.addItem(strings.get("STR_CIVNAME_3"), 11);
        civMenu.page.wrap = true;
        civMenu.layout();

        layoutMenu(pauseMenu);
        pauseMenu.page.addItem(strings.get("STR_CONTINUE_GAME"), 12);
        pauseMenu.page.addItem(strings.get("STR_QUIT_GAME"), 16);
        pauseMenu.page.addItem(strings.get("STR_OPTIONS"), 14);
        pauseMenu.page.addItem(strings.get("STR_HELP"), 15);
        pauseMenu.page.addItem(strings.get("STR_SHOW_TECH"), 23);
        pauseMenu.page.addItem(strings.get("STR_SHOW_ENEMY_TECH"), 24);
        pauseMenu.layout();
        layoutMenu(defeatMenu);
        defeatMenu.page.addItem(strings.get("STR_REPLAY_LEVEL"), 21);
        defeatMenu.page.addItem(strings.get("STR_QUIT_GAME"), 22);
        defeatMenu.page.setTitle(strings.get("STR_DEFEAT"));
        defeatMenu.layout();
        layoutMenu(helpMenu);
        helpMenu.page.addItem(strings.get("STR_CONTROLS"), 30);
        helpMenu.page.addItem(strings.get("STR_TIPS"), 31);
        if (!Config.isCompact()) {
            helpMenu.page.addItem(strings.get("STR_TUTORIAL"), 32);
        }
        helpMenu.page.setTitle(strings.get("STR_HELP"));
        helpMenu.layout();
        layoutMenu(languageMenu);
        if (super.engine.hasLanguage(0)) {
            languageMenu.page.addItem("English", 34);
        }
        if (super.engine.hasLanguage(1)) {
            languageMenu.page.addItem("Fran\u00ef\u00bf\u00bdais", 35);
        }
        if (super.engine.hasLanguage(2)) {
            languageMenu.page.addItem("Italiano", 36);
        }
        if (super.engine.hasLanguage(3)) {
            languageMenu.page.addItem("Deutsch", 37);
        }
        if (super.engine.hasLanguage(4)) {
            languageMenu.page.addItem("Espa\u00ef\u00bf\u00bdol", 38);
        }
        languageMenu.layout();
    }

    public final void activateMenus() {
    }

    /**
     * Performs the action for a menu item id; ids not listed do nothing.
     */
    private void handleMenuAction(int action) {
        switch (action) {
            case 2:
                setConfirm(5);
                return;
            case 3:
            case 4:
            case 5:
                // Hard stays locked until levelComplete is set by winning level 1.
                if (action == 5 && !super.engine.levelComplete) {
                    setConfirm(2);
                    return;
                }
                // Ids 3..5 map to difficulty 0..2.
                difficulty = action - 3;
                if (randomStart) {
                    super.engine.gameState.startGame(civSeed, difficulty, startTechA, civChoice, startTechB, false);
                    setScreen(super.engine.gameState);
                } else {
                    super.engine.startLevel(civChoice, difficulty);
                }
                return;
            case 7:
                // -100 means no saved game. Otherwise the abandon-progress question is asked
                // first.
                if (super.engine.savedGame == -100) {
                    startNewGame();
                    return;
                } else {
                    setConfirm(1);
                    return;
                }
            case 8:
            case 9:
            case 10:
            case 11:
                civChoice = action - 8;
                civChosen = true;
                showMenu(difficultyMenu);
                return;
            case 12:
                setScreen(super.engine.gameState);
                return;
            case 13:
                // Quick play picks a random civ and starting tech, then asks for a difficulty.
                civSeed = super.engine.seed;
                civChoice = super.engine.nextRandom() % 4;
                startTechA = super.engine.nextRandom() % 4;
                startTechB = startTechA;
                randomStart = true;
                civChosen = false;
                showMenu(difficultyMenu);
                return;
            case 14:
                if (currentMenu == mainMenu) {
                    optionsFromPause = false;
                } else if (currentMenu == pauseMenu) {
                    optionsFromPause = true;
                } else {
                    GameEngine.fatal("invalid entry state for options menu mode");
                }
                showMenu(optionsMenu);
                return;
            case 15:
                helpReturnMenu = currentMenu;
                showMenu(helpMenu);
                return;
            case 16:
                showMenu(mainMenu);
                return;
            case 17:
                // With save slot 0 the tech selection comes first; otherwise the campaign is reset
                // and the game is shown.
                if (super.engine.hasSave(0)) {
                    startTechScreen(true);
                } else {
                    super.engine.resetCampaign();
                    setScreen(super.engine.gameState);
                }
                return;
            case 21:
                super.engine.resetCampaign();
                setScreen(super.engine.gameState);
                return;
            case 22:
                showMenu(mainMenu);
                return;
            case 23:
                techOwner = 0;
                startTechScreen(false);
                return;
            case 24:
                techOwner = 1;
                startTechScreen(false);
                return;
            case 25:
                super.engine.resources.setSoundEnabled(false);
                super.engine.saveSettings();
                showMenu(optionsMenu);
                return;
            case 26:
                super.engine.resources.setSoundEnabled(true);
                super.engine.saveSettings();
                super.engine.playSound(3);
                showMenu(optionsMenu);
                return;
            case 28:
                showTextPage(super.engine.strings.get("STR_ABOUT"), super.engine.getPage("about").value, mainMenu);
                return;
            case 29:
                return;
            case 30:
                showTextPage(super.engine.strings.get("STR_CONTROLS"), super.engine.getPage("help").value, helpMenu);
                return;
            case 31:
                showTextPage(super.engine.strings.get("STR_TIPS"), super.engine.getPage("tips").value, helpMenu);
                return;
            case 32:
                // A continuable game is reset and flagged to continue on load; otherwise a fresh
                // game is started with the engine seed and zeros, then prepared.
                if (super.engine.gameState.continuable) {
                    super.engine.gameState.resetProgress();
                    super.engine.gameState.continueOnLoad = true;
                    setScreen(super.engine.gameState);
                } else {
                    super.engine.gameState.startGame(super.engine.seed, 0, 0, 0, 0, false);
                    super.engine.gameState.prepare();
                    setScreen(super.engine.gameState);
                }
                return;
            case 33:
                showScore(-1, -1);
                return;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                languageIndex = action - 34;
                enterLanguageChange();
                return;
            case 39:
                showMenu(languageMenu);
                return;
            case 40:
                showTextPage("log", "log.txt", helpMenu);
                return;
            default:
                return;
        }
    }

    /**
     * Begins a campaign from scratch: zero starting techs, no random start, then the civ menu.
     */
    private void startNewGame() {
        civSeed = super.engine.seed;
        startTechB = 0;
        startTechA = 0;
        randomStart = false;
        showMenu(civMenu);
    }

    /**
     * Makes the same choice as menu id 17 and runs once the unlock delay has ended.
     */
    private void continueGame() {
        if (super.engine.hasSave(0)) {
            startTechScreen(true);
        } else {
            super.engine.resetCampaign();
            setScreen(super.engine.gameState);
        }
    }

    /**
     * Pops the top of the screen stack before showing the target, so the target replaces it rather
     * than stacking on top.
     */
    private void setScreen(BaseScreen screen) {
        super.engine.screenStack.pop();
        super.engine.screenStack.show(screen);
    }

    /**
     * Runs buildMenus again.
     */
    public final void refreshMenus() {
        buildMenus();
    }
}
