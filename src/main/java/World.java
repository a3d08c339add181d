import java.io.InputStream;

/**
 * The game's data files, read from the jar.
 */
public final class World {

    /**
     * Files are read on demand, so there is nothing to open.
     */
    public final void init() {
    }

    /**
     * The bytes of the file at path, or null when there is no such file.
     */
    public final Buffer find(String path) {
        // The leading "/" reads the path from the root of the jar.
        InputStream in = getClass().getResourceAsStream("/" + path);
        if (in == null) {
            return null;
        }
        Buffer buffer = new Buffer();
        try {
            buffer.read(in);
            in.close();
        } catch (Exception e) {
            // A read error gives null, the same as a missing file.
            return null;
        }
        return buffer;
    }
}
