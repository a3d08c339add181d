/**
 * Keeps one team's castle in a battle: its unit slots, pan and touch state, sprites, and two timed
 * effects, which are a volley of five shots scattered over the castle and a strip of ground
 * flames. init binds it to a GameState that the code casts to BattleState for random numbers, pan
 * limits and durations, so the stage must be a BattleState. Assets load in two passes: loadAssets
 * requests files from an AssetLoader, and loadLevelAssets later fetches them by the same names, so
 * both must choose names the same way. Each frame, update advances firing, then draw and
 * drawFlames render world positions shifted left by stage.offsetX.
 */
public final class CastleView {
    // configuration for this castle in the match
    public int team;
    public int level;

    public GameState stage;

    // level slots
    public int spawnTimer;
    /**
     * Sixteen Slot objects built once in the constructor and reused; reset and clearSlots mark
     * them inactive rather than replacing them.
     */
    public Slot[] slots;
    /**
     * Parallel to slots; reset and clearSlots set every entry to null.
     */
    public Slot[] slotCache;
    public int activeCount;

    public long lastTick;
    public int panX;
    public int panY;
    public int touchX;
    public int touchY;

    // sprite cache
    public Reserve reserve;
    public Countdown countdown;
    /**
     * Filled by loadLevelAssets from layout sprites with prefixes infantryw_, rangedw_, mobilew_,
     * wall_ and fort_ in index order; altUnitGroups gets sprites only in slots 0 to 2 (infantrya_,
     * rangeda_, mobilea_), leaving slots 3 and 4 empty.
     */
    public AnimationGroup[] unitGroups;
    public AnimationGroup[] altUnitGroups;
    public Sprite castleSprite;
    public Sprite farmSprite;
    public Sprite mineSprite;
    public TextBuilder layoutName;
    public Layout layoutFile;

    public int baseX;
    public int baseY;
    /**
     * Read from the layout key unit_offsetY and added to each flame's y in drawFlames.
     */
    public int offsetY;
    /**
     * Set to -1 by init; draw shows a badge only when its value is at least 4.
     */
    public int leftBadge;
    public int centerBadge;
    public int rightBadge;
    /**
     * Offset from the last ranged alt frame's layout position to the layout's "shot" position,
     * computed in loadLevelAssets.
     */
    public int shotDX;
    public int shotDY;
    public Sprite shotSprite;
    /**
     * Flame strip in world x, set by setRange; loadLevelAssets leaves rangeStart at -1 and
     * rangeLength at 0.
     */
    public int rangeStart;
    public int rangeLength;
    public Task flameTimer;

    // firing
    public boolean firing;
    public AnimationGroup shotGroup;
    public Task firingTimer;
    /**
     * Centers of the five shots in world coordinates; draw subtracts half the frame size and
     * stage.offsetX.
     */
    public int[] shotX;
    public int[] shotY;

    public AnimationGroup flameGroup;
    public AnimationGroup satelliteGroup;
    public Slot selectedSlot;
    public boolean paused;

    public CastleView() {
        slots = new Slot[16];
        slotCache = new Slot[16];
        for (int i = 0; i < 16; i++) {
            slots[i] = new Slot();
        }
        reserve = new Reserve();
        countdown = new Countdown();

        // sprite caches
        unitGroups = new AnimationGroup[5];
        altUnitGroups = new AnimationGroup[5];
        for (int i = 0; i < 5; i++) {
            unitGroups[i] = new AnimationGroup();
            altUnitGroups[i] = new AnimationGroup();
        }
        layoutName = new TextBuilder();
        layoutFile = new Layout();
        flameTimer = new Task();
        shotGroup = new AnimationGroup();
        firingTimer = new Task();
        shotX = new int[5];
        shotY = new int[5];
        flameGroup = new AnimationGroup();
        satelliteGroup = new AnimationGroup();
    }

    public final void update() {
        // firing
        if (firing && shotGroup.hasSprites()) {
            if (!firingTimer.isDone()) {
                // ready for another volley
                fireVolley();
            } else {
                // stop firing
                firing = false;
            }
        }

        // cache the currently selected slot
        selectedSlot = stage.selectSlot(team);
    }

    private void fireVolley() {
        // get shot info
        Sprite shotFrame = shotGroup.getSprite(0);
        int halfShotWidth = shotFrame.getWidth() / 2;
        int halfShotHeight = shotFrame.getHeight() / 2;

        // set positions of 5 shots
        int collapseBaseX = baseX + halfShotWidth;
        int collapseWidth = castleSprite.getWidth() - (halfShotWidth * 2);
        int collapseBaseY = baseY + halfShotHeight;
        int collapseHeight = castleSprite.getHeight() - (halfShotHeight * 2);
        for (int i = 0; i < 5; i++) {
            // Two values per shot come from the session's generator, so each volley draws ten.
            int randomX = ((BattleState) stage).session.nextRandom();
            int randomY = ((BattleState) stage).session.nextRandom();
            randomX %= collapseWidth;
            randomY %= collapseHeight;
            shotX[i] = collapseBaseX + randomX;
            shotY[i] = collapseBaseY + randomY;
        }

        // reset group timing
        shotGroup.restart();
    }

    public final void init(GameState gameState, int castleNumber) {
        // stage and team must be set before reserve.init and reset read them; reset also casts
        // stage to BattleState.
        stage = gameState;
        team = castleNumber;

        reserve.init(stage, team);
        reset();

        // A value of -1 hides all three badges, since draw needs at least 4.
        leftBadge = -1;
        centerBadge = -1;
        rightBadge = -1;

        firing = false;
        paused = false;
    }

    public final void fireQuick() {
        beginFire(250);
    }

    public final void fireLong() {
        beginFire(2000);
    }

    private void beginFire(int milliseconds) {
        // The first volley fires at once so shot positions exist before the next draw; update then
        // keeps re-firing until firingTimer is done, 250 ms for fireQuick or 2000 ms for fireLong.
        firing = true;
        firingTimer.set(milliseconds);
        fireVolley();
    }

    public final void draw(Graphics2 graphics) {
        // draw castle
        int castleX = baseX - stage.offsetX;
        int castleY = baseY;
        castleSprite.draw(graphics, castleX, castleY);

        // draw badges
        if (Config.hasExtendedLayout()) {
            // figure out where badges go
            int leftX = castleX + 1;
            int rightX = castleX + castleSprite.getWidth() - stage.rightBadgeSprite.getWidth();
            int middleX = leftX + stage.leftBadgeSprite.getWidth();
            middleX += (rightX - middleX - stage.centerBadgeSprite.getWidth()) / 2;
            int badgeY = castleY + castleSprite.getHeight() - 1;

            // draw all badges
            if (rightBadge >= 4) {
                // Subtracting the badge height places each badge directly above badgeY, the
                // castle's last row.
                int offsetY = badgeY - stage.rightBadgeSprite.getHeight();
                stage.rightBadgeSprite.draw(graphics, rightX, offsetY);
            }
            if (leftBadge >= 4) {
                int offsetY = badgeY - stage.leftBadgeSprite.getHeight();
                stage.leftBadgeSprite.draw(graphics, leftX, offsetY);
            }
            if (centerBadge >= 4) {
                int offsetY = badgeY - stage.centerBadgeSprite.getHeight();
                stage.centerBadgeSprite.draw(graphics, middleX, offsetY);
            }
        }

        // draw shots
        if (firing) {
            // All five shots share the group's current frame, each centered on its stored point.
            Sprite shotFrame = shotGroup.currentFrame();
            for (int i = 0; i < 5; i++) {
                int x = shotX[i] - stage.offsetX - (shotFrame.getWidth() / 2);
                int y = shotY[i] - (shotFrame.getHeight() / 2);
                shotFrame.draw(graphics, x, y);
            }
        }
    }

    public final void drawFlames(Graphics2 graphics) {
        // only draw while flame timer is active
        if (flameTimer.isDone()) {
            return;
        }

        // draw sprites from outside in
        int spriteWidth = flameGroup.getSprite(0).getWidth();
        int spriteHeight = flameGroup.getSprite(0).getHeight();
        int range = rangeLength / 2;
        for (int i = 0; i <= range; i += spriteWidth - 3) {
            // draw one flame on the left side, and one on the right side
            for (int side = 0; side < 2; side++) {
                // x position of left flame is simply i
                int flameX = i + rangeStart;

                // x position of right flame is "reverse i"
                if (side == 1) {
                    flameX = rangeStart + rangeLength - i - spriteWidth;
                }

                // draw flame at x and determined y position
                int baseline = flameX + (spriteWidth / 2);
                // Each flame stands on the ground height at its center x, lifted by its own height
                // and shifted by the layout's offsetY.
                int flameY = stage.groundY(baseline) - spriteHeight + offsetY;

                // select a random flame
                int frameIndex = ((BattleState) stage).session.nextRandom() % 2;

                // when paused, the frame depends on the side instead of being random
                if (paused) {
                    // While paused, the left flame always shows frame 0 and the right flame frame
                    // 1, so the picture holds still.
                    frameIndex = side % 2;
                }

                // draw frame
                flameX -= stage.offsetX;
                flameGroup.getSprite(frameIndex).draw(graphics, flameX, flameY);
            }
        }
    }

    public final void loadAssets(AssetLoader loader) {
        TextBuilder builder = new TextBuilder();

        // Simple art always uses the era_1 layout, castle 0, and the blue farm and mine for any
        // team. Otherwise the layout follows stage.eraIndex (era 2 gives "era_2.lyt"), the castle
        // follows level, and team 0 is blue while any other team is red; loadLevelAssets repeats
        // these same choices.
        if (Config.isSimpleArt()) {
            builder.value = "era_1.lyt";
        } else {
            builder.value = "era_";
            builder.append(stage.eraIndex);
            builder.append(".lyt");
        }
        // The layout is loaded first so requestResources can request the sprites it names.
        layoutFile.load(builder.value);

        layoutFile.requestResources(loader);

        // castle
        if (Config.isSimpleArt()) {
            loader.request("castle_0.png");
        } else {
            loadIndexedPng(loader, "castle_", level);
        }

        // farm and mine
        if (Config.isSimpleArt()) {
            loader.request("farmBlue.png");
            loader.request("mineBlue.png");
        } else if (team == 0) {
            loader.request("farmBlue.png");
            loader.request("mineBlue.png");
        } else {
            loader.request("farmRed.png");
            loader.request("mineRed.png");
        }

        // flame
        loader.request("flame1.png");
        loader.request("flame2.png");

        // satellite
        loader.request("satellite1.png");
        loader.request("satellite2.png");
        loader.request("satellite3.png");
    }

    public final void loadLevelAssets(AssetLoader loader) {
        // castle
        if (Config.isSimpleArt()) {
            castleSprite = loader.getSprite("castle_0.png");
        } else {
            castleSprite = loadIndexedSprite(loader, "castle_", level);
        }

        // layout
        layoutName.value = stage.civName(level);
        layoutFile.loadResources(loader);
        offsetY = layoutFile.getInt("unit_offsetY");

        // reserve sprites
        reserve.load(loader);

        // load shot sprites
        shotGroup.copyFrom(stage.shotGroupTemplate);

        // prepare animation group caches
        for (int i = 0; i < 5; i++) {
            unitGroups[i].init(250);
            altUnitGroups[i].init(250);
        }

        // unit sprites
        loadUnitGroup(unitGroups[0], "infantryw_");
        loadUnitGroup(unitGroups[1], "rangedw_");
        loadUnitGroup(unitGroups[2], "mobilew_");
        loadUnitGroup(unitGroups[3], "wall_");
        loadUnitGroup(unitGroups[4], "fort_");
        loadUnitGroup(altUnitGroups[0], "infantrya_");
        loadUnitGroup(altUnitGroups[1], "rangeda_");
        loadUnitGroup(altUnitGroups[2], "mobilea_");

        // ranged unit sprite offsets
        TextBuilder builder = new TextBuilder();
        builder.append("rangeda_");
        builder.append(altUnitGroups[1].size);
        int rangedX = layoutFile.getX(builder.value);
        int rangedY = layoutFile.getY(builder.value);

        // shot offset
        int shotX = layoutFile.getX("shot");
        int shotY = layoutFile.getY("shot");
        shotSprite = layoutFile.findSprite("shot");
        shotDX = shotX - rangedX;
        shotDY = shotY - rangedY;

        // farm and mine
        if (Config.isSimpleArt()) {
            farmSprite = loader.getSprite("farmBlue.png");
            mineSprite = loader.getSprite("mineBlue.png");
        } else if (team == 0) {
            farmSprite = loader.getSprite("farmBlue.png");
            mineSprite = loader.getSprite("mineBlue.png");
        } else {
            farmSprite = loader.getSprite("farmRed.png");
            mineSprite = loader.getSprite("mineRed.png");
        }

        // flames
        flameGroup.init(100);
        flameGroup.addSprite(loader.getSprite("flame1.png"));
        flameGroup.addSprite(loader.getSprite("flame2.png"));

        // satellites
        satelliteGroup.init(200);
        satelliteGroup.addSprite(loader.getSprite("satellite1.png"));
        satelliteGroup.addSprite(loader.getSprite("satellite2.png"));
        satelliteGroup.addSprite(loader.getSprite("satellite3.png"));

        // initialize fields
        firing = false;
        flameTimer.set(0);
        rangeStart = -1;
        rangeLength = 0;
    }

    /**
     * Builds name + index + ".png", so "castle_" and 3 give "castle_3.png"; loadIndexedSprite
     * builds the same string, so the fetched name matches the requested one.
     */
    private static void loadIndexedPng(AssetLoader loader, String name, int index) {
        TextBuilder builder = new TextBuilder();
        builder.value = name;
        builder.append(index);
        builder.append(".png");
        loader.request(builder.value);
    }

    private static Sprite loadIndexedSprite(AssetLoader loader, String name, int index) {
        TextBuilder builder = new TextBuilder();
        builder.value = name;
        builder.append(index);
        builder.append(".png");
        return loader.getSprite(builder.value);
    }

    public final void loadUnitGroup(AnimationGroup group, String prefix) {
        TextBuilder name = new TextBuilder();
        int i = 1;
        boolean keepGoing = true;
        // Frames are looked up as prefix1, prefix2 and so on until the first missing name, so a
        // gap ends the sequence: with prefix1, prefix2 and prefix4 in the layout, only two frames
        // are added.
        do {
            // attempt to load the next sprite in the sequence
            name.value = prefix;
            name.append(i);
            Sprite unitSprite;
            if ((unitSprite = layoutFile.findSprite(name.value)) != null) {
                // we found a sprite
                group.addSprite(unitSprite);
                i++;
            } else {
                // we couldn't find the sprite, assume we reached the end
                keepGoing = false;
            }
        } while (keepGoing);

        // if we didn't find any, that's an error
        if (i == 1) {
            TextBuilder msg = new TextBuilder();
            msg.value = "Could not find any units with root=";
            msg.append(prefix);
            GameEngine.fatal(msg.value);
        }
    }

    public final void reset() {
        for (int i = 0; i < 16; i++) {
            slots[i].reset();
            slotCache[i] = null;
        }
        // clearSlots also zeroes activeCount; stage must be a BattleState for the pan casts below.
        clearSlots();
        lastTick = -1;
        panX = ((BattleState) stage).session.startPanX;
        panY = ((BattleState) stage).session.startPanY;
        touchX = 0;
        touchY = 0;
        reserve.ready = false;
        baseX = -1;
        baseY = -1;
    }

    public final void clearSlots() {
        for (int i = 0; i < 16; i++) {
            slotCache[i] = null;
            slots[i].active = false;
        }
        activeCount = 0;
    }

    public final void release() {
        // release sprites
        castleSprite = null;
        farmSprite = null;
        mineSprite = null;
        reserve.clear();

        // release sprite groups
        for (int i = 0; i < 5; i++) {
            unitGroups[i].clear();
            altUnitGroups[i].clear();
        }

        // release layout
        layoutFile.clear();
    }

    /**
     * Sets paused so drawFlames stops picking random frames while paused.
     */
    public final void pause() {
        paused = true;
        // Pauses the same unit groups, flame timer and satellite group that resume restarts, so
        // the two calls stay balanced.
        for (int i = 0; i < 5; i++) {
            unitGroups[i].pause();
            altUnitGroups[i].pause();
        }
        flameTimer.pause();
        satelliteGroup.pause();
    }

    public final void resume() {
        paused = false;
        for (int i = 0; i < 5; i++) {
            unitGroups[i].resume();
            altUnitGroups[i].resume();
        }
        flameTimer.resume();
        satelliteGroup.resume();
    }

    public final void clampPan() {
        // Clamps each pan axis to the range 0 to the session maximum, checking the upper bound
        // last. With maxPanX 100, panX -5 becomes 0 and 130 becomes 100; a negative maxPanX would
        // leave panX at maxPanX.
        if (panX < 0) {
            panX = 0;
        }
        if (panY < 0) {
            panY = 0;
        }
        if (panX > ((BattleState) stage).session.maxPanX) {
            panX = ((BattleState) stage).session.maxPanX;
        }
        if (panY > ((BattleState) stage).session.maxPanY) {
            panY = ((BattleState) stage).session.maxPanY;
        }
    }

    public final void setRange(int start, int length) {
        // set range
        rangeStart = start;
        rangeLength = length;

        // start range timer
        flameTimer.set(((BattleState) stage).session.taskDurations[9]);
    }

    public final boolean inRange(int x) {
        // flameTimer must be running in order for flames to appear
        if (flameTimer.isDone()) {
            return false;
        }

        // Both ends are inclusive: with rangeStart 200 and rangeLength 100, x from 200 to 300 is
        // in range and 301 is not.
        if (x < rangeStart) {
            return false;
        }
        if (x > rangeStart + rangeLength) {
            return false;
        }
        return true;
    }
}
