import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP GET on a thread of its own, read into a buffer. state: 0 ready, 1 running, 5 failed,
 * 6 done.
 */
public final class Fetcher implements Runnable {
    /**
     * volatile because the fetch thread writes it and another thread reads it.
     */
    public volatile int state;
    private String url;
    private ByteBuffer buffer;

    public final void reset() {
        state = 0;
    }

    public final void fetch(String url, ByteBuffer buffer) {
        this.url = url;
        this.buffer = buffer;
        // The state is set to running before the thread starts, so a reader never sees it still
        // ready.
        state = 1;
        new Thread(this).start();
    }

    public final void run() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            // Any status other than 200 counts as a failure.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            buffer.read(in);
            in.close();
            // Done is set only after the whole body is read.
            state = 6;
        } catch (Exception e) {
            state = 5;
        } finally {
            // A failure to close is ignored, so the state already set stands.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
