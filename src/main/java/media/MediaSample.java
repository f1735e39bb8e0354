package media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * An encoded packet: its bytes plus the codec's offset, size, timestamp and flags.
 */
public class MediaSample {
    private final ByteBuffer buffer;
    private final MediaCodec.BufferInfo info;

    public MediaSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        this.buffer = buffer;
        this.info = info;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public MediaCodec.BufferInfo getInfo() {
        return info;
    }
}
