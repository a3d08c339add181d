import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of one file or one answer: data holds length valid bytes.
 */
public class Buffer {
    public byte[] data = new byte[0];
    public int length;

    public final void allocate(int size) {
        data = new byte[size];
        length = 0;
    }

    /**
     * Reads the stream to its end, growing data as needed.
     */
    public final void read(InputStream in) throws IOException {
        // The existing array is reused, so data may be longer than length.
        length = 0;
        int n;
        do {
            if (length == data.length) {
                // Doubling plus 256 gives the empty starting array room: 0, then 256, then 768.
                byte[] grown = new byte[data.length * 2 + 256];
                System.arraycopy(data, 0, grown, 0, length);
                data = grown;
            }
            // Room is always left before reading, so only -1 (end of stream) ends the loop.
            n = in.read(data, length, data.length - length);
            if (n > 0) {
                length += n;
            }
        } while (n >= 0);
    }
}
