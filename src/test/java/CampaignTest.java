import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One war from the main menu to its end, on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends GameHarness {

    @BeforeClass
    public static void begin() throws Exception {
        startBehindCheck();
        key(LSK);
    }

    /**
     * Brings the castle of team down, and waits for its fall to end the battle.
     */
    static void fell(int team) throws Exception {
        waitFor(() -> game.screenStack.top() == game.gameState && game.gameState.continuable);
        synchronized (GameEngine.lock) {
            game.gameState.hp[team] = 0;
        }
        waitFor(() -> game.screenStack.top() == menu);
    }

    private static void techKey(int key) throws Exception {
        key(key);
        waitFor(() -> menu.techScroll.isDone());
    }

    @Test
    public void a_hardIsLockedUntilAMediumWarIsWon() throws Exception {
        assertTrue(menu.currentMenu == menu.mainMenu);
        select(menu.mainMenu, 7);
        assertTrue(menu.currentMenu == menu.civMenu);
        key(LEFT);
        assertEquals(11, menu.civMenu.page.getSelectedId());
        key(RIGHT);
        key(RIGHT);
        assertEquals(9, menu.civMenu.page.getSelectedId());
        key(FIRE);
        assertTrue(menu.currentMenu == menu.difficultyMenu);
        select(menu.difficultyMenu, 5);
        assertEquals(2, menu.confirmType);
        key(RSK);
        assertTrue(menu.currentMenu == menu.difficultyMenu);
    }

    @Test
    public void b_theWarBeginsWithItsFirstBattle() throws Exception {
        select(menu.difficultyMenu, 4);
        BattleState battle = game.gameState;
        assertTrue(game.screenStack.top() == battle);
        assertEquals(0, game.savedGame);
        assertEquals(1, game.currentLevel);
        assertTrue(battle.campaign);
        assertEquals(1, battle.civs[0].mapId);
        assertEquals(0, battle.civs[1].mapId);
        assertEquals(1, battle.civs[1].techA);
        assertEquals(BattleState.CASTLE_HP, battle.hp[1]);
    }

    @Test
    public void c_aWonBattleAsksForATechPick() throws Exception {
        fell(1);
        assertEquals(1, menu.state);
        assertTrue(menu.selectingTech);
        assertTrue(game.hasSave(0));
        assertEquals(1, game.gameState.currentCiv);
        techKey(LEFT);
        key(FIRE);
        assertEquals(1, menu.techError);
        techKey(RIGHT);
        techKey(RIGHT);
        key(FIRE);
        assertEquals(2, menu.techError);
        techKey(RIGHT);
        techKey(RIGHT);
        techKey(RIGHT);
        key(FIRE);
        assertEquals(3, menu.techError);
        techKey(DOWN);
        key(FIRE);
        assertEquals(0, menu.techError);
        assertEquals(1, game.techB[0]);
        assertEquals(11, game.resources.lastSound);
        waitFor(() -> game.screenStack.top() == game.gameState);
        assertFalse(game.hasSave(0));
        assertEquals(2, game.gameState.civs[1].mapId);
        assertEquals(1, game.gameState.civs[0].techB);
    }

    @Test
    public void d_continueResumesTheWarAndCampaignAsksFirst() throws Exception {
        key(RSK);
        select(menu.pauseMenu, 16);
        assertTrue(menu.currentMenu == menu.mainMenu);
        assertEquals(17, menu.mainMenu.page.getSelectedId());
        select(menu.mainMenu, 7);
        assertEquals(1, menu.confirmType);
        key(RSK);
        select(menu.mainMenu, 17);
        assertTrue(game.screenStack.top() == game.gameState);
        assertEquals(1, game.gameState.currentCiv);
        assertEquals(1, game.gameState.civs[0].techB);
    }

    @Test
    public void e_aLostBattleOffersReplayOrQuit() throws Exception {
        fell(0);
        assertTrue(menu.currentMenu == menu.defeatMenu);
        select(menu.defeatMenu, 21);
        assertEquals(BattleState.CASTLE_HP, game.gameState.hp[0]);
        assertEquals(1, game.gameState.currentCiv);
        fell(0);
        select(menu.defeatMenu, 22);
        assertTrue(menu.currentMenu == menu.mainMenu);
        assertEquals(1, game.savedGame);
    }

    @Test
    public void f_aPendingPickWaitsForContinue() throws Exception {
        select(menu.mainMenu, 17);
        fell(1);
        assertEquals(1, menu.state);
        key(RSK);
        assertTrue(menu.currentMenu == menu.mainMenu);
        select(menu.mainMenu, 17);
        assertEquals(1, menu.state);
        key(FIRE);
        waitFor(() -> game.screenStack.top() == game.gameState);
        assertEquals(2, game.gameState.currentCiv);
        assertEquals(3, game.gameState.civs[1].mapId);
    }

    @Test
    public void g_theWarWonShowsVictoryAndTheBestTimes() throws Exception {
        fell(1);
        assertEquals(2, menu.state);
        AnimationGroup firework = menu.fireworks[0];
        synchronized (GameEngine.lock) {
            firework.timer.setElapsed(250);
            menu.update();
            assertTrue(firework.currentFrame() == firework.getSprite(2));
            firework.timer.setElapsed(600);
            menu.update();
            assertTrue(firework.isRunning());
        }
        assertEquals(-100, game.savedGame);
        assertTrue(game.levelComplete);
        key(FIRE);
        assertEquals(5, menu.state);
        assertEquals(0, menu.highlightRow);
        assertEquals(game.getScore(), game.highScores[0]);
        assertEquals(1, game.highLevels[0]);
        waitFor(() -> menu.visibleRows > 0);
        synchronized (GameEngine.lock) {
            game.levelComplete = false;
            game.loadSettings();
            assertTrue(game.levelComplete);
            assertEquals(game.getScore(), game.highScores[0]);
        }
        key(RSK);
        assertTrue(menu.currentMenu == menu.mainMenu);
        assertEquals(7, menu.mainMenu.page.getSelectedId());
    }
}
