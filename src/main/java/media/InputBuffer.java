package media;

import java.nio.ByteBuffer;

/**
 * Pairs a raw input buffer with its byte count, stored as given.
 */
public class InputBuffer {
    private final ByteBuffer buffer;
    private final int size;

    public InputBuffer(ByteBuffer buffer, int size) {
        this.buffer = buffer;
        this.size = size;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getSize() {
        return size;
    }
}
