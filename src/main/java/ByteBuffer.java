/**
 * The buffer a network answer is read into.
 */
public final class ByteBuffer extends Buffer {
}
