package media;

import java.nio.ByteBuffer;

/**
 * Pairs a codec input buffer with the codec's index for it.
 */
public class InputBuffer {
    private final ByteBuffer buffer;
    private final int index;

    public InputBuffer(ByteBuffer buffer, int index) {
        this.buffer = buffer;
        this.index = index;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getIndex() {
        return index;
    }
}
