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

    /** Own copy of the valid bytes (at offset 0) and of the info, kept after the codec reuses its own. */
    public MediaSample copy() {
        ByteBuffer src = buffer.duplicate();
        src.limit(info.offset + info.size);
        src.position(info.offset);
        ByteBuffer bytes = ByteBuffer.allocateDirect(info.size);
        bytes.put(src).flip();
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        copy.set(0, info.size, info.presentationTimeUs, info.flags);
        return new MediaSample(bytes, copy);
    }
}
