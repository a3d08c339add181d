import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.app.Headless;

/**
 * Starts the game headless in this JVM (one MIDlet a JVM) and drives it as the canvas does.
 */
public class GameHarness {
    public static Config game;
    public static GameMenuScreen menu;

    /**
     * Starts FGApp with a descriptor holding the shipped keys and the given licence URL.
     */
    public static void start(String mrcUrl) throws Exception {
        File jad = File.createTempFile("fgapp", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: FGApp,,FGApp\nMIDlet-Name: FGApp\nMIDlet-Vendor: FG\nMIDlet-Version: 1.0.0\n"
                + "MRC_ACTIVE: TRUE\nMRC_CARRIER: test\nMRC_URL: " + mrcUrl + "\n");
        out.close();
        Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system", "--rms", "memory",
                "FGApp", "--propertiesjad", jad.getPath()});
        waitFor(() -> GameEngine.getCurrent() != null && ((Config) GameEngine.getCurrent()).screenStack.top() != null);
        game = (Config) GameEngine.getCurrent();
        menu = game.menuScreen;
    }

    /**
     * Starts the game and passes the licence check as the program does when it is passed.
     */
    public static void startBehindCheck() throws Exception {
        start("http://localhost:" + freePort() + "/mrc");
        waitFor(() -> menu.state == 4);
        synchronized (GameEngine.lock) {
            game.launch();
        }
    }

    /**
     * An exception in drawing or updating ends in a fatal error; none may have happened.
     */
    @After
    public void noFatalError() {
        if (game.fatalError) {
            throw new AssertionError(game.errorMessage);
        }
    }

    public static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    public static void key(int code) {
        game.handleKeyPressed(code);
        game.handleKeyReleased(code);
    }

    /**
     * Selects the menu item with the id and presses FIRE on it.
     */
    public static void select(MenuPanel panel, int id) {
        synchronized (GameEngine.lock) {
            panel.page.select(id);
        }
        key(FIRE);
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = -5;
    public static final int LSK = -6;
    public static final int RSK = -7;
    public static final int CLEAR = -8;
}
