import javax.microedition.lcdui.Canvas;

/**
 * The battle: a field two screens wide with the player's castle (team 0) at its left end and the
 * enemy's (team 1) at its right. Units leave their castle's front, walk to the other castle,
 * stop at the first enemy in reach and strike it; the side whose castle falls loses.
 */
public final class BattleState extends GameState {
    public static final int CASTLE_HP = 100;
    // Per unit type: infantry, ranged, mobile, wall, fort.
    public static final int[] UNIT_HP = {12, 8, 16, 40, 30};
    /**
     * Walls do no damage and have no reach or speed, so they never strike or walk.
     */
    public static final int[] DAMAGE = {3, 2, 4, 0, 2};
    public static final int[] REACH = {6, 48, 6, 0, 48};
    public static final int[] SPEED = {12, 10, 24, 0, 0};
    // Enemy units this many or more within FLAME_ZONE of a castle's front set its flames.
    public static final int MASS = 3;
    public static final int FLAME_ZONE = 40;
    // Room behind each castle for its farm and mine.
    private static final int YARD = 28;

    public Session session = new Session();
    public int[] hp = new int[2];
    public int battleTime;
    public int selectedType;
    // The team whose castle has fallen, or -1 while the battle goes on.
    public int loser = -1;

    /**
     * Sets up a new battle; it is loaded and begun when shown, or by prepare(). A campaign
     * battle (campaign true) is fought at stage currentCiv, against the stage's civilization.
     */
    public final void startGame(int seed, int difficulty, int techA, int civ, int techB, boolean campaign) {
        session.seed = seed;
        this.difficulty = difficulty;
        this.campaign = campaign;
        engine.currentLevel = difficulty;
        // This skips the player's own civilization. For civ 1, stages 0, 1 and 2 face civs 0, 2
        // and 3.
        int enemy = currentCiv < civ ? currentCiv : currentCiv + 1;
        if (!campaign) {
            currentCiv = 0;
            // Outside a campaign the enemy is one of the three other civilizations; for example
            // civ 3 with a roll of 0 gives civ 0.
            enemy = (civ + 1 + session.nextRandom() % 3) % 4;
        }
        // The enemy's three tech levels all equal the stage plus the difficulty.
        int level = currentCiv + difficulty;
        setCiv(civs[0], civ, techA, techB, 0);
        setCiv(civs[1], enemy, level, level, level);
        eraIndex = currentCiv + 1;
        continuable = false;
    }

    private void setCiv(Civ side, int civ, int techA, int techB, int techC) {
        side.mapId = civ;
        side.icon = icons[civ];
        side.techA = techA;
        side.techB = techB;
        side.techC = techC;
    }

    /**
     * Loads both castles' files for this battle and puts the battle at its start.
     */
    public final void prepare() {
        session.startPanX = 0;
        session.startPanY = 0;
        // The field is two screens wide, so the view pans across one screen width.
        session.maxPanX = fieldWidth() - engine.screenWidth;
        session.maxPanY = 0;
        for (int t = 0; t < 2; t++) {
            castles[t].level = civs[t].mapId;
            castles[t].init(this, t);
            // Every castle's files are requested before the single load() below, and the level
            // files are taken only after it.
            castles[t].loadAssets(engine.loader);
        }
        engine.loader.load();
        for (int t = 0; t < 2; t++) {
            castles[t].loadLevelAssets(engine.loader);
        }
        resetProgress();
    }

    public final void resetProgress() {
        battleTime = 0;
        loser = -1;
        for (int t = 0; t < 2; t++) {
            CastleView castle = castles[t];
            hp[t] = CASTLE_HP;
            castle.reset();
            castle.reserve.restart();
            castle.leftBadge = civs[t].techA;
            castle.centerBadge = civs[t].techB;
            castle.rightBadge = civs[t].techC;
            int width = castle.castleSprite.getWidth();
            // Each castle stands YARD px in from its end of the field, leaving room for its farm
            // and mine.
            castle.baseX = t == 0 ? YARD : fieldWidth() - YARD - width;
            // This stands the castle on the ground at its left edge.
            castle.baseY = groundY(castle.baseX) - castle.castleSprite.getHeight();
        }
        offsetX = castles[0].panX;
        // The battle now counts as set up, so activate() will not prepare it again.
        continuable = true;
    }

    public final int fieldWidth() {
        return engine.screenWidth * 2;
    }

    // The x at which a castle's units leave it and the other side's units strike it.
    public final int front(int team) {
        CastleView castle = castles[team];
        return team == 0 ? castle.baseX + castle.castleSprite.getWidth() : castle.baseX;
    }

    public final void activate() {
        // A battle already set up is resumed as it stands; otherwise it is loaded and begun
        // afresh.
        if (!continuable) {
            prepare();
        }
        for (int t = 0; t < 2; t++) {
            castles[t].resume();
            castles[t].reserve.timer.resume();
        }
        engine.setSoftKeys(null, null, engine.strings.get("STR_MENU"));
    }

    public final void deactivate() {
        for (int t = 0; t < 2; t++) {
            castles[t].pause();
            castles[t].reserve.timer.pause();
        }
    }

    public final void update() {
        // Frames are capped at 100 ms, so a stall cannot move units far or skip many strikes at
        // once.
        step(Math.min(engine.getFrameDelta(), 100));
    }

    /**
     * Plays dt ms of the battle.
     */
    public final void step(int dt) {
        // Once a castle has fallen, only that castle updates until its fire ends.
        if (loser != -1) {
            castles[loser].update();
            if (!castles[loser].firing) {
                int fallen = loser;
                // -2 keeps endBattle from being called again on later frames.
                loser = -2;
                engine.endBattle(fallen == 1);
            }
            return;
        }
        // Battle time counts only while both castles stand.
        battleTime += dt;
        for (int t = 0; t < 2; t++) {
            castles[t].update();
            castles[t].reserve.update();
        }
        // The enemy sends only units that walk: walls and forts would stand at its front for good.
        if (castles[1].reserve.ready) {
            // The roll picks type 0 to 2. deploy() checks readiness and a free slot again.
            deploy(1, session.nextRandom() % 3);
        }
        for (int t = 0; t < 2; t++) {
            // Each castle has 16 unit slots.
            for (int i = 0; i < 16; i++) {
                if (castles[t].slots[i].active) {
                    act(t, castles[t].slots[i], dt);
                }
            }
        }
        for (int t = 0; t < 2; t++) {
            burn(t, dt);
        }
        for (int t = 0; t < 2; t++) {
            // Team 0 is checked first, so if both castles fall in one step, the player loses.
            if (hp[t] <= 0 && loser == -1) {
                hp[t] = 0;
                loser = t;
                castles[t].fireLong();
            }
        }
    }

    /**
     * Puts a unit of the type into a free slot at the castle's front when its reserve is ready.
     */
    public final boolean deploy(int team, int type) {
        CastleView castle = castles[team];
        Slot slot = selectSlot(team);
        // selectSlot gives null when all of the team's slots are in use.
        if (!castle.reserve.ready || slot == null) {
            return false;
        }
        slot.reset();
        slot.active = true;
        slot.type = type;
        slot.x = front(team);
        // Each techC level adds 3 hp; for example infantry at techC 2 has 12 + 6 = 18.
        slot.hp = UNIT_HP[type] + 3 * civs[team].techC;
        castle.activeCount++;
        castle.reserve.restart();
        return true;
    }

    private void act(int team, Slot unit, int dt) {
        int dir = team == 0 ? 1 : -1;
        int other = 1 - team;
        Slot target = null;
        // Starting at reach + 1 lets a unit exactly at reach count; the nearest enemy ahead wins.
        int best = REACH[unit.type] + 1;
        for (int i = 0; i < 16; i++) {
            Slot enemy = castles[other].slots[i];
            // dir makes the distance positive ahead of the unit for both teams; enemies behind it
            // are ignored.
            int distance = (enemy.x - unit.x) * dir;
            if (enemy.active && distance >= 0 && distance < best) {
                best = distance;
                target = enemy;
            }
        }
        // The unit is within reach of the other castle's front.
        boolean atCastle = (front(other) - unit.x) * dir <= REACH[unit.type];
        // A unit with no damage never attacks, but an enemy in its reach still holds it in place.
        unit.attacking = DAMAGE[unit.type] > 0 && (target != null || atCastle);
        if (unit.attacking) {
            unit.targetX = target != null ? target.x : front(other);
            unit.wait -= dt;
            if (unit.wait <= 0) {
                // Adding rather than setting carries the overshoot, so strikes keep an even period
                // of taskDurations[0].
                unit.wait += session.taskDurations[0];
                // Each techA level adds one point; for example mobile at techA 1 deals 5.
                int damage = DAMAGE[unit.type] + civs[team].techA;
                if (target != null) {
                    target.hp -= damage;
                    if (target.hp <= 0) {
                        kill(other, target);
                    }
                } else {
                    hp[other] -= damage;
                    // Each hit on a castle sets off its quick fire.
                    castles[other].fireQuick();
                }
            }
        } else if (target == null && !atCastle) {
            // step holds thousandths of a pixel, so SPEED is in px per second. At speed 12, two 50
            // ms steps give 1200: the unit moves 1 px and keeps 200.
            unit.step += SPEED[unit.type] * dt;
            unit.x += dir * (unit.step / 1000);
            unit.step %= 1000;
        }
    }

    private void kill(int team, Slot unit) {
        unit.reset();
        // activeCount goes down with every slot freed here, as deploy() raised it.
        castles[team].activeCount--;
    }

    /**
     * Enemy units massed before the castle of team set its flames; while they burn, each enemy
     * unit in their range loses a hit point every taskDurations[5] ms.
     */
    private void burn(int team, int dt) {
        CastleView castle = castles[team];
        CastleView enemies = castles[1 - team];
        // The zone is the FLAME_ZONE px in front of the castle: rightward from team 0's front, and
        // ending at team 1's front.
        int start = team == 0 ? front(0) : front(1) - FLAME_ZONE;
        int massed = 0;
        for (int i = 0; i < 16; i++) {
            Slot unit = enemies.slots[i];
            if (unit.active && unit.x >= start && unit.x <= start + FLAME_ZONE) {
                massed++;
            }
        }
        // Flames are set again only after the last burn's timer is done.
        if (massed >= MASS && castle.flameTimer.isDone()) {
            castle.setRange(start, FLAME_ZONE);
        }
        for (int i = 0; i < 16; i++) {
            Slot unit = enemies.slots[i];
            if (unit.active && castle.inRange(unit.x)) {
                unit.burn += dt;
                // A long dt can cost several hp at once; the remainder carries to the next step.
                while (unit.burn >= session.taskDurations[5]) {
                    unit.burn -= session.taskDurations[5];
                    unit.hp--;
                }
                if (unit.hp <= 0) {
                    kill(1 - team, unit);
                }
            }
        }
    }

    /**
     * LEFT and RIGHT pan the view, UP and DOWN pick a unit type, FIRE deploys it; the right soft
     * key or CLEAR opens the pause menu.
     */
    public final void handleKey(int key) {
        if (key == engine.rightSoftKey || key == engine.clearKey) {
            engine.menuScreen.openWithMenu(engine.menuScreen.pauseMenu);
        } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
            // Each press pans 16 px; offsetX follows the clamped pan.
            castles[0].panX += key == Canvas.LEFT ? -16 : 16;
            castles[0].clampPan();
            offsetX = castles[0].panX;
        } else if (key == Canvas.UP) {
            // Adding 4 modulo 5 steps back one with wrap, so 0 becomes 4.
            selectedType = (selectedType + 4) % 5;
        } else if (key == Canvas.DOWN) {
            selectedType = (selectedType + 1) % 5;
        } else if (key == engine.fireKey && loser == -1) {
            deploy(0, selectedType);
        }
    }

    public final void render(Graphics2 g) {
        int w = engine.screenWidth;
        g.setColor(0x7EC0EE);
        g.fillRect(0, 0, w, engine.screenHeight);
        footerBar.draw(g, 0, groundY(0));
        for (int t = 0; t < 2; t++) {
            drawCastle(g, t);
        }
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 16; i++) {
                if (castles[t].slots[i].active) {
                    drawUnit(g, t, castles[t].slots[i]);
                }
            }
        }
        for (int t = 0; t < 2; t++) {
            castles[t].drawFlames(g);
        }
        headerBar.draw(g, 0, 0);
        Font font = engine.font;
        font.draw(g, String.valueOf(hp[0]), margin, margin);
        // Alignment 1 is right, 2 is centred and 0 is left; the shared font is set back to 0 after
        // use.
        font.align = 1;
        font.draw(g, String.valueOf(hp[1]), w - margin, margin);
        String unitName = engine.strings.get("STR_UNIT_" + selectedType);
        font.align = 2;
        font.draw(g, unitName, w / 2, margin);
        font.align = 0;
        Reserve reserve = castles[0].reserve;
        if (reserve.ready) {
            // The ready icon sits just right of the centred unit name.
            reserve.icon.draw(g, w / 2 + font.measure(unitName) / 2 + margin, margin);
        }
    }

    private void drawCastle(Graphics2 g, int team) {
        CastleView castle = castles[team];
        int width = castle.castleSprite.getWidth();
        // The farm and mine stand in the yard behind each castle, at its outer side.
        int farmX = team == 0 ? castle.baseX - YARD : castle.baseX + width + YARD - castle.farmSprite.getWidth();
        int mineX = team == 0 ? castle.baseX - YARD / 2 : castle.baseX + width + 1;
        castle.farmSprite.draw(g, farmX - offsetX, groundY(farmX) - castle.farmSprite.getHeight());
        castle.mineSprite.draw(g, mineX - offsetX, groundY(mineX) - castle.mineSprite.getHeight());
        Sprite satellite = castle.satelliteGroup.currentFrame();
        satellite.draw(g, castle.baseX + (width - satellite.getWidth()) / 2 - offsetX,
                castle.baseY - satellite.getHeight() - margin);
        castle.draw(g);
    }

    private void drawUnit(Graphics2 g, int team, Slot unit) {
        CastleView castle = castles[team];
        // The first three types use their attack frames while attacking; walls and forts always
        // use their plain frames.
        AnimationGroup[] groups = unit.attacking && unit.type < 3 ? castle.altUnitGroups : castle.unitGroups;
        Sprite frame = groups[unit.type].currentFrame();
        int x = unit.x - offsetX - frame.getWidth() / 2;
        int y = groundY(unit.x) - frame.getHeight() + castle.offsetY;
        if (team == 0) {
            frame.draw(g, x, y);
        } else {
            // Enemy frames are mirrored, as with the right cap in Config.drawButton, so they face
            // left.
            frame.drawAlt(g, x, y);
        }
        if (unit.attacking && unit.type == 1) {
            // The shot flies from the unit's bow to its target between two strikes.
            int startX = team == 0 ? x + castle.shotDX : x + frame.getWidth() - castle.shotDX;
            int flown = session.taskDurations[0] - unit.wait;
            // targetX is a field x, so offsetX is taken off. At wait 250 of a 1000 ms period, the
            // shot has flown 3/4 of the way.
            int shotX = startX + (unit.targetX - offsetX - startX) * flown / session.taskDurations[0];
            castle.shotSprite.draw(g, shotX, y + castle.shotDY);
        }
    }
}
