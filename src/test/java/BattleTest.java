import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick play, the tutorial and the battle's rules. Rule tests hold the engine's lock, so the
 * game loop does not step the battle while they do.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    /**
     * Tests run in name order and share this one battle. Each test starts from the screens and
     * menus the previous one left.
     */
    static BattleState battle;

    @BeforeClass
    public static void begin() throws Exception {
        startBehindCheck();
        key(RSK);
        battle = game.gameState;
    }

    /**
     * A fresh battle with no units, the player's reserve ready and the enemy's not.
     */
    private static void fresh(int techA, int techC) {
        // The castle's player reserve is forced ready so the first deploy in a test can go out.
        battle.resetProgress();
        battle.civs[0].techA = techA;
        battle.civs[0].techC = techC;
        battle.castles[0].reserve.ready = true;
    }

    private static Slot unit(int team, int type, int x) {
        // The reserve is forced ready so deploy succeeds. The slot found first is the one deploy
        // fills, since both take the first free slot.
        battle.castles[team].reserve.ready = true;
        Slot slot = battle.selectSlot(team);
        assertTrue(battle.deploy(team, type));
        slot.x = x;
        return slot;
    }

    @Test
    public void a_quickPlayRunsABattleAndKeysPanAndDeploy() throws Exception {
        select(menu.mainMenu, 13);
        select(menu.difficultyMenu, 3);
        assertTrue(game.screenStack.top() == battle);
        assertFalse(battle.campaign);
        assertTrue(battle.civs[1].mapId != battle.civs[0].mapId);
        synchronized (GameEngine.lock) {
            key(RIGHT);
            // Each RIGHT pans by 16. The 21 presses stop at screenWidth.
            assertEquals(16, battle.offsetX);
            for (int i = 0; i < 20; i++) {
                key(RIGHT);
            }
            assertEquals(game.screenWidth, battle.offsetX);
            key(LEFT);
            assertEquals(game.screenWidth - 16, battle.offsetX);
            fresh(0, 0);
            // DOWN then FIRE deploys a type 1 unit and uses up the reserve.
            key(DOWN);
            key(FIRE);
            Slot slot = battle.castles[0].slots[0];
            assertTrue(slot.active);
            assertEquals(1, slot.type);
            assertFalse(battle.castles[0].reserve.ready);
            // With the reserve not ready, a second FIRE deploys nothing.
            key(FIRE);
            assertFalse(battle.castles[0].slots[1].active);
        }
    }

    @Test
    public void b_unitsWalkStopAtTheFirstEnemyAndStrikeByWeapons() {
        synchronized (GameEngine.lock) {
            fresh(2, 0);
            Slot ours = unit(0, 0, 100);
            Slot theirs = unit(1, 3, 200);
            battle.step(1000);
            // After 1000 ms the unit has moved SPEED[0], so speed is per second.
            assertEquals(100 + BattleState.SPEED[0], ours.x);
            assertFalse(ours.attacking);
            // At x 195 the unit is in reach of the enemy at 200.
            ours.x = 195;
            battle.step(10);
            assertTrue(ours.attacking);
            // The first strike lands at once on contact. Its damage is DAMAGE[0] plus 2 with techA
            // at 2.
            assertEquals(BattleState.UNIT_HP[3] - BattleState.DAMAGE[0] - 2, theirs.hp);
            // Strikes are taskDurations[0] (1000 ms) apart. After 500 ms no new strike has landed,
            // and after the next 500 ms one has.
            battle.step(500);
            assertEquals(195, ours.x);
            assertEquals(BattleState.UNIT_HP[3] - BattleState.DAMAGE[0] - 2, theirs.hp);
            battle.step(500);
            assertEquals(BattleState.UNIT_HP[3] - 2 * (BattleState.DAMAGE[0] + 2), theirs.hp);
            // With 1 hp left, the next strike removes the unit from its castle's count.
            theirs.hp = 1;
            battle.step(1000);
            assertFalse(theirs.active);
            assertEquals(0, battle.castles[1].activeCount);
        }
    }

    @Test
    public void c_engineeringAddsHitPointsAndAUnitAtTheCastleHitsIt() {
        synchronized (GameEngine.lock) {
            fresh(0, 2);
            Slot ours = unit(0, 2, battle.front(1) - 3);
            // techC at 2 adds 6 hit points.
            assertEquals(BattleState.UNIT_HP[2] + 6, ours.hp);
            // A unit 3 short of the enemy's front hits the castle on its first step and sets it
            // firing.
            battle.step(10);
            assertEquals(BattleState.CASTLE_HP - BattleState.DAMAGE[2], battle.hp[1]);
            assertTrue(battle.castles[1].firing);
        }
    }

    @Test
    public void d_massedEnemiesSetTheCastleAblazeAndBurnInRange() {
        synchronized (GameEngine.lock) {
            fresh(0, 0);
            int front = battle.front(0);
            Slot first = unit(1, 3, front + 10);
            unit(1, 3, front + 20);
            // Two enemies near the front do not set the castle ablaze; a third does.
            battle.step(10);
            assertTrue(battle.castles[0].flameTimer.isDone());
            unit(1, 3, front + 30);
            // This unit stands just past FLAME_ZONE, so the flames do not reach it.
            Slot outside = unit(1, 3, front + BattleState.FLAME_ZONE + 5);
            battle.step(10);
            assertFalse(battle.castles[0].flameTimer.isDone());
            assertEquals(battle.session.taskDurations[9], battle.castles[0].flameTimer.duration);
            battle.step(500);
            // A unit inside the zone loses 2 hp in 500 ms; the one outside loses none.
            assertEquals(BattleState.UNIT_HP[3] - 2, first.hp);
            assertEquals(BattleState.UNIT_HP[3], outside.hp);
        }
    }

    @Test
    public void e_reserveIsFasterWithScienceAndForTheEnemyOnHarderLevels() {
        synchronized (GameEngine.lock) {
            int[] durations = battle.session.taskDurations;
            battle.civs[0].techB = 2;
            battle.civs[1].techB = 1;
            battle.difficulty = 2;
            // With these settings, 3000 - 300 = 2700 for the player and 4000 - 150 - 1200 = 2650
            // for the enemy.
            assertEquals(durations[1] - 2 * durations[3], battle.castles[0].reserve.delay());
            assertEquals(durations[2] - durations[3] - 2 * durations[4], battle.castles[1].reserve.delay());
            battle.castles[0].reserve.restart();
            battle.castles[0].reserve.update();
            assertFalse(battle.castles[0].reserve.ready);
            // Setting the elapsed time to the whole duration makes the next update find the
            // reserve ready without waiting.
            battle.castles[0].reserve.timer.setElapsed(durations[1]);
            battle.castles[0].reserve.update();
            assertTrue(battle.castles[0].reserve.ready);
        }
    }

    @Test
    public void f_campaignStagesSetTheEnemyTheEraAndTheCap() {
        synchronized (GameEngine.lock) {
            battle.currentCiv = 2;
            battle.startGame(7, 1, 0, 1, 0, true);
            // With currentCiv 2, these arguments give enemy map 3, techC 3 and era 3.
            assertEquals(3, battle.civs[1].mapId);
            assertEquals(3, battle.civs[1].techC);
            assertEquals(3, battle.eraIndex);
            battle.currentCiv = 0;
            battle.startGame(7, 1, 0, 1, 0, true);
            assertEquals(0, battle.civs[1].mapId);
            // The tech cap rises over the stages of the campaign.
            assertTrue(battle.maxTech[0] < battle.maxTech[2]);
            battle.startGame(7, 0, 2, 3, 1, false);
            assertEquals(1, battle.eraIndex);
            battle.prepare();
        }
    }

    @Test
    public void g_pauseMenuPausesTheCastlesAndReturns() throws Exception {
        // RSK opens the pause menu, and the castles pause with it.
        key(RSK);
        assertTrue(menu.currentMenu == menu.pauseMenu);
        assertTrue(battle.castles[0].paused);
        select(menu.pauseMenu, 14);
        assertTrue(menu.currentMenu == menu.optionsMenu);
        key(RSK);
        assertTrue(menu.currentMenu == menu.pauseMenu);
        select(menu.pauseMenu, 15);
        key(RSK);
        assertTrue(menu.currentMenu == menu.pauseMenu);
        select(menu.pauseMenu, 24);
        assertEquals(1, menu.state);
        assertFalse(menu.selectingTech);
        key(FIRE);
        assertTrue(game.screenStack.top() == battle);
        assertFalse(battle.castles[0].paused);
        key(CLEAR);
        select(menu.pauseMenu, 23);
        key(RSK);
        select(menu.pauseMenu, 12);
        assertTrue(game.screenStack.top() == battle);
    }

    @Test
    public void h_platformPauseSuspendsAndTheBattleResumesPaused() throws Exception {
        // The platform pause suspends the game. On return the battle waits under the pause menu
        // instead of running.
        FGApp.instance.pauseApp();
        assertTrue(game.suspended);
        FGApp.instance.startApp();
        waitFor(() -> game.screenStack.top() == menu);
        assertTrue(menu.currentMenu == menu.pauseMenu);
        key(RSK);
        assertTrue(game.screenStack.top() == battle);
    }

    @Test
    public void i_aFallenCastleEndsTheBattle() throws Exception {
        synchronized (GameEngine.lock) {
            fresh(0, 0);
            battle.hp[1] = 1;
            unit(0, 0, battle.front(1));
            battle.step(10);
            assertEquals(1, battle.loser);
            assertTrue(battle.castles[1].firing);
            // The fallen castle fires for 2000 ms before the end screens follow.
            assertEquals(2000, battle.castles[1].firingTimer.duration);
        }
        waitFor(() -> menu.state == 2);
        key(FIRE);
        assertEquals(5, menu.state);
        key(FIRE);
        assertTrue(menu.currentMenu == menu.mainMenu);
    }

    @Test
    public void j_quickPlayDefeatReplaysTheSameBattle() throws Exception {
        select(menu.mainMenu, 13);
        select(menu.difficultyMenu, 4);
        int enemy = battle.civs[1].mapId;
        CampaignTest.fell(0);
        assertTrue(menu.currentMenu == menu.defeatMenu);
        select(menu.defeatMenu, 21);
        assertTrue(game.screenStack.top() == battle);
        assertEquals(enemy, battle.civs[1].mapId);
        assertFalse(battle.campaign);
        // A replay restarts the battle with no loser and the same enemy.
        assertEquals(-1, battle.loser);
        key(RSK);
        select(menu.pauseMenu, 16);
    }

    @Test
    public void k_tutorialRunsAnEasyBattle() throws Exception {
        select(menu.mainMenu, 15);
        select(menu.helpMenu, 32);
        assertTrue(game.screenStack.top() == battle);
        assertEquals(0, battle.difficulty);
        assertEquals(0, battle.civs[0].mapId);
        assertTrue(battle.continuable);
        // From the pause menu's help, the tutorial starts the battle under way afresh.
        synchronized (GameEngine.lock) {
            // hp is lowered so the fresh start shows as hp back at CASTLE_HP.
            battle.hp[0] = 10;
        }
        key(RSK);
        select(menu.pauseMenu, 15);
        select(menu.helpMenu, 32);
        assertTrue(game.screenStack.top() == battle);
        assertEquals(BattleState.CASTLE_HP, battle.hp[0]);
    }

    @Test
    public void l_reservesDoNotGetReadyWhileTheBattleIsPaused() throws Exception {
        Reserve reserve = battle.castles[0].reserve;
        synchronized (GameEngine.lock) {
            reserve.restart();
            // A 50 ms timer is set, then the battle is paused for twice that time.
            reserve.timer.set(50);
        }
        key(RSK);
        Thread.sleep(100);
        reserve.update();
        // The paused time does not count, so the reserve is not ready yet.
        assertFalse(reserve.ready);
        select(menu.pauseMenu, 12);
        // Once the game resumes, the remaining time runs out and the reserve becomes ready.
        waitFor(() -> reserve.ready);
    }

    /**
     * Played on Easy, sending riders and archers in turn as soon as one is ready, a battle ends
     * with the enemy's castle fallen within five minutes; time runs fast under the lock.
     */
    @Test
    public void m_aBattlePlayedOnEasyEndsWithTheEnemyCastleFallen() {
        synchronized (GameEngine.lock) {
            battle.currentCiv = 0;
            battle.startGame(77, 0, 0, 0, 0, true);
            battle.prepare();
            ObjectList tasks = game.getObjects();
            // Each step is 50 ms and every running Task is advanced by 50 too. Timers keep pace
            // with battleTime without real waiting, up to five minutes (300000 ms).
            for (int sent = 0; battle.loser == -1 && battle.battleTime < 300000; battle.step(50)) {
                for (int i = 0; i < tasks.count; i++) {
                    ((Task) tasks.get(i)).advance(50);
                }
                if (battle.castles[0].reserve.ready) {
                    // Units of type 2 and type 1 are sent in turn.
                    battle.deploy(0, sent++ % 2 == 0 ? 2 : 1);
                }
            }
            assertEquals(1, battle.loser);
        }
    }

    /**
     * At level 4 the left tech's badge stands at the castle's left edge, and nothing at its right.
     */
    @Test
    public void n_eachBadgeStandsOnItsOwnSideOfTheCastle() {
        Image image = Image.createImage(game.screenWidth, game.screenHeight);
        Graphics2 graphics = new Graphics2();
        graphics.graphics = image.getGraphics();
        int[] left = new int[1];
        int[] right = new int[1];
        synchronized (GameEngine.lock) {
            CastleView castle = battle.castles[0];
            castle.firing = false;
            castle.leftBadge = 4;
            castle.centerBadge = -1;
            castle.rightBadge = -1;
            castle.draw(graphics);
            int x = castle.baseX - battle.offsetX;
            // Pixels are sampled 5 above the castle's bottom and 3 in from each edge, in screen
            // coordinates after the pan.
            int y = castle.baseY + castle.castleSprite.getHeight() - 5;
            image.getRGB(left, 0, 1, x + 3, y, 1, 1);
            image.getRGB(right, 0, 1, x + castle.castleSprite.getWidth() - 3, y, 1, 1);
        }
        // getRGB includes alpha, so the mask compares only the colour.
        assertEquals(0xc03030, left[0] & 0xffffff);
        assertEquals(0x909098, right[0] & 0xffffff);
    }
}
