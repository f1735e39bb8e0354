/*
 * Base class for one GPU pass in a chain. apply checks isEnabled, renders the subclass's draw into
 * the given target, then returns a new frame wrapping that target; when the pass is disabled it
 * returns the input unchanged. Subclasses share two quad buffers: a full-screen clip-space
 * rectangle and matching 0..1 texture coordinates, both in triangle-strip order.
 */
package co.talnotec.render.filter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import lombok.NonNull;

public abstract class GpuFilter {

    private int order;

    public int getOrder() {
        return this.order;
    }

    /**
     * Returns this, cast to whatever type the caller expects, so calls can be chained; expecting
     * the wrong subclass fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public <T extends GpuFilter> T setOrder(final int order) {
        this.order = order;
        return (T) this;
    }

    /**
     * Corners as x,y pairs in strip order: (-1,-1), (1,-1), (-1,1), (1,1), which is bottom-left,
     * bottom-right, top-left, top-right in clip space.
     */
    protected FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    protected FloatBuffer textureBuffer = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    /**
     * coords should hold 8 floats; more than that overflows the 32-byte buffer with
     * BufferOverflowException. The buffer position is left at the end, and each draw resets it to
     * 0 before use.
     */
    public void setTextureCoords(float[] coords) {
        this.textureBuffer = ByteBuffer.allocateDirect(8 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(coords);
    }

    public void setVertexCoords(float[] coords) {
        this.vertexBuffer = ByteBuffer.allocateDirect(8 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(coords);
    }

    protected final CameraLens lens;

    public GpuFilter(@NonNull CameraLens lens) { this.lens = lens; }

    protected abstract void release();

    protected abstract boolean isEnabled();

    protected abstract void draw(@NonNull TextureFrame input, @NonNull RenderTarget target);

    @NonNull
    public TextureFrame apply(@NonNull TextureFrame input, @NonNull RenderTarget target) {
        if (isEnabled()) {
            // input is reassigned below, so the lambda captures this effectively final copy
            // instead.
            TextureFrame inputFrame = input;
            target.render(() -> draw(inputFrame, target));

            // The output becomes a frame over the target, so the next filter in the chain reads
            // what this pass drew.
            input = TextureFrame.create(target);
        }

        return input;
    }
}
