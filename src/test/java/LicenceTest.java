import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LicenceTest extends GameHarness {

    @Test
    public void networkFailureThenRetryIsRefusedByTheServerAndExitQuits() throws Exception {
        int port = freePort();
        start("http://localhost:" + port + "/mrc");
        // The check runs at start; with the server down it fails.
        waitFor(() -> menu.state == 4);
        assertEquals(4, menu.confirmType);
        assertEquals(game.strings.get("STR_MRC_NETFAIL"), menu.confirmText);

        Process server = new ProcessBuilder("python3", new File("stubs/licence_server.py").getPath(), "" + port)
                .inheritIO().start();
        try {
            Thread.sleep(1000);
            key(LSK);
            assertEquals(8, menu.state);
            waitFor(() -> menu.state == 4);
            assertEquals(3, menu.confirmType);
            assertEquals(game.strings.get("STR_MRC_DENIED"), menu.confirmText);

            key(RSK);
            assertTrue(game.finished);
        } finally {
            server.destroy();
        }
    }
}
