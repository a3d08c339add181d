import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus behind the licence check, in the order a player meets them, on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends GameHarness {

    @BeforeClass
    public static void begin() throws Exception {
        startBehindCheck();
    }

    private static void toMain() throws Exception {
        synchronized (GameEngine.lock) {
            menu.openWithMenu(menu.mainMenu);
        }
    }

    @Test
    public void a_firstStartAsksForSoundAndTheAnswerIsSaved() throws Exception {
        assertEquals(4, menu.state);
        assertEquals(0, menu.confirmType);
        key(LSK);
        assertTrue(game.resources.soundEnabled);
        assertEquals(3, game.resources.lastSound);
        assertEquals(0, menu.state);
        assertTrue(menu.currentMenu == menu.mainMenu);
        assertEquals(7, menu.mainMenu.page.getSelectedId());
        key(DOWN);
        assertEquals(13, menu.mainMenu.page.getSelectedId());
        // A later start goes straight to the main menu.
        assertTrue(game.loadSettings());
    }

    @Test
    public void b_soundOptionTurnsSoundOffAndOn() throws Exception {
        toMain();
        select(menu.mainMenu, 14);
        assertTrue(menu.currentMenu == menu.optionsMenu);
        game.resources.lastSound = -1;
        key(FIRE);
        assertFalse(game.resources.soundEnabled);
        game.playSound(11);
        assertEquals(-1, game.resources.lastSound);
        key(FIRE);
        assertTrue(game.resources.soundEnabled);
        assertEquals(3, game.resources.lastSound);
        key(RSK);
        assertTrue(menu.currentMenu == menu.mainMenu);
    }

    @Test
    public void c_bestTimesShowsNoTimesYet() throws Exception {
        toMain();
        select(menu.mainMenu, 14);
        select(menu.optionsMenu, 33);
        assertEquals(5, menu.state);
        waitFor(() -> menu.visibleRows > 0);
        key(DOWN);
        assertEquals(Math.min(1, 10 - menu.visibleRows), menu.scrollTop);
        key(RSK);
        assertTrue(menu.currentMenu == menu.optionsMenu);
    }

    @Test
    public void d_languageChangeRebuildsTheMenusAndIsSaved() throws Exception {
        toMain();
        select(menu.mainMenu, 14);
        select(menu.optionsMenu, 39);
        assertTrue(menu.currentMenu == menu.languageMenu);
        select(menu.languageMenu, 37);
        waitFor(() -> menu.state == 0);
        assertTrue(menu.currentMenu == menu.optionsMenu);
        assertEquals("Optionen", game.strings.get("STR_OPTIONS"));
        assertEquals(3, game.language);
        select(menu.optionsMenu, 39);
        select(menu.languageMenu, 34);
        waitFor(() -> menu.state == 0);
        assertEquals("Options", game.strings.get("STR_OPTIONS"));
    }

    @Test
    public void e_helpPagesPageAndGoBack() throws Exception {
        toMain();
        select(menu.mainMenu, 15);
        assertTrue(menu.currentMenu == menu.helpMenu);
        select(menu.helpMenu, 30);
        assertEquals(3, menu.state);
        int maxScroll = ((Integer) field(menu.dialog, "maxScroll")).intValue();
        assertTrue(maxScroll > 0);
        key(DOWN);
        assertEquals(maxScroll, ((Integer) field(menu.dialog, "scrollOffset")).intValue());
        key(UP);
        assertEquals(0, ((Integer) field(menu.dialog, "scrollOffset")).intValue());
        key(RSK);
        assertTrue(menu.currentMenu == menu.helpMenu);
        select(menu.helpMenu, 31);
        assertEquals(3, menu.state);
        key(RSK);
        key(RSK);
        assertTrue(menu.currentMenu == menu.mainMenu);
        select(menu.mainMenu, 28);
        assertEquals(3, menu.state);
        assertTrue(((String) field(field(menu.dialog, "text"), "value")).startsWith("A war of castles"));
        key(FIRE);
        assertTrue(menu.currentMenu == menu.mainMenu);
    }

    @Test
    public void f_settingsSurviveAReload() throws Exception {
        synchronized (GameEngine.lock) {
            game.highScores[0] = 95;
            game.highLevels[0] = 2;
            game.levelComplete = true;
            game.savedGame = 1;
            game.techB[0] = 1;
            game.saveSettings();
            game.highScores[0] = -1;
            game.levelComplete = false;
            game.savedGame = -100;
            game.techB[0] = 0;
            game.resources.setSoundEnabled(false);
            assertTrue(game.loadSettings());
            assertEquals(95, game.highScores[0]);
            assertEquals(2, game.highLevels[0]);
            assertTrue(game.levelComplete);
            assertEquals(1, game.savedGame);
            assertEquals(1, game.techB[0]);
            assertTrue(game.resources.soundEnabled);
            assertEquals(0, game.language);
        }
    }

    @Test
    public void z_exitAsksAndQuits() throws Exception {
        toMain();
        key(RSK);
        assertEquals(5, menu.confirmType);
        key(RSK);
        assertTrue(menu.currentMenu == menu.mainMenu);
        select(menu.mainMenu, 2);
        assertEquals(5, menu.confirmType);
        key(LSK);
        assertEquals(7, menu.state);
        waitFor(() -> game.finished);
    }
}
