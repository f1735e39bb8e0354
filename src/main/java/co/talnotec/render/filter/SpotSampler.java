/*
 * Finds bright spots in a frame by shrinking it, running an effect shader over it and reading the
 * result back to the CPU. detectSpots chains three offscreen passes: copy the frame into a
 * 180-pixel-wide target, apply the effect shader, then copy at half size and read the pixels. Each
 * pixel of that readback with nonzero green becomes a RenderOffset in scaled-target coordinates.
 * getSpots returns the list from the latest detectSpots call. After release, detectSpots does
 * nothing, getTextureId gives -1 and getSize gives 0x0.
 */
package co.talnotec.render.filter;

import android.opengl.GLES20;

import co.talnotec.encoding.EncodedStrings;
import co.talnotec.encoding.Size;
import co.talnotec.gfx.params.CameraLens;
import co.talnotec.gfx.gl.RenderOffset;
import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpotSampler {

    private final CameraLens lens;
    private ShaderProgram effectProgram;
    private ShaderProgram copyProgram;
    private RenderTarget scaledTarget;
    private RenderTarget effectTarget;
    private RenderTarget downTarget;
    private ByteBuffer pixelBuffer;
    private List<RenderOffset> spots = new ArrayList<>();

    public SpotSampler(CameraLens lens, Size inputSize) {
        this.lens = lens;
        effectProgram = new ShaderProgram(VERTEX_SHADER, fragmentShader);
        effectProgram.registerAttribute("position");
        effectProgram.registerAttribute("inputTextureCoordinate");
        effectProgram.registerUniform("inputImageTexture");
        effectProgram.registerUniform("size");
        effectProgram.registerUniform("intensity");
        copyProgram = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        copyProgram.registerAttribute("position");
        copyProgram.registerAttribute("inputTextureCoordinate");
        copyProgram.registerUniform("inputImageTexture");
        // Width is fixed at 180 and height keeps the input aspect ratio. For a 1920x1080 input,
        // 180 / 1920 * 1080 = 101.25, truncated to 101. The down size is then 90x50.
        Size size = Size.of(180, (int) (180f / inputSize.width * inputSize.height));
        Size downSize = Size.of((int) (size.width / 2f), (int) (size.height / 2f));
        if (scaledTarget == null || scaledTarget.getSize().width != size.width || scaledTarget.getSize().height != size.height) {
            scaledTarget = new RenderTarget(size);
        }
        if (effectTarget == null || effectTarget.getSize().width != size.width || effectTarget.getSize().height != size.height) {
            effectTarget = new RenderTarget(size);
        }
        if (downTarget == null || downTarget.getSize().width != downSize.width || downTarget.getSize().height != downSize.height) {
            downTarget = new RenderTarget(downSize);
        }
        // Four bytes per RGBA pixel, so a 90x50 down target needs 18000 bytes.
        pixelBuffer = ByteBuffer
                .allocateDirect(downTarget.getSize().width * 4 * downTarget.getSize().height)
                .order(ByteOrder.nativeOrder());
    }

    public void release() {
        if (scaledTarget != null) {
            scaledTarget.release();
            scaledTarget = null;
        }
        if (effectTarget != null) {
            effectTarget.release();
            effectTarget = null;
        }
        if (downTarget != null) {
            downTarget.release();
            downTarget = null;
        }
        if (effectProgram != null) {
            effectProgram.delete();
            effectProgram = null;
        }
        if (copyProgram != null) {
            copyProgram.delete();
            copyProgram = null;
        }
    }

    /**
     * Returns silently if any resource has been released. The passes must run in this order,
     * because each one samples the texture the previous one wrote.
     */
    public void detectSpots(RenderTarget target) {
        if (scaledTarget == null) return;
        if (effectTarget == null) return;
        if (downTarget == null) return;
        if (effectProgram == null) return;
        if (copyProgram == null) return;
        if (pixelBuffer == null) return;
        // First pass: copies the caller's texture into the smaller scaled target, which downscales
        // it.
        scaledTarget.render(() -> {
            copyProgram.use();
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            ((Buffer) vertexCoords).position(0);
            GLES20.glVertexAttribPointer(copyProgram.getAttributeLocation("position"), 2, GLES20.GL_FLOAT, false, 0, vertexCoords);
            GLES20.glEnableVertexAttribArray(copyProgram.getAttributeLocation("position"));
            ((Buffer) textureCoords).position(0);
            GLES20.glVertexAttribPointer(copyProgram.getAttributeLocation("inputTextureCoordinate"), 2, GLES20.GL_FLOAT, false, 0, textureCoords);
            GLES20.glEnableVertexAttribArray(copyProgram.getAttributeLocation("inputTextureCoordinate"));
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, target.getTextureId());
            GLES20.glUniform1i(copyProgram.getUniformLocation("inputImageTexture"), 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(copyProgram.getAttributeLocation("position"));
            GLES20.glDisableVertexAttribArray(copyProgram.getAttributeLocation("inputTextureCoordinate"));
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        });
        // Second pass: runs the effect shader over the scaled image, with size given in pixels and
        // intensity read from the lens on every call.
        effectTarget.render(() -> {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, effectTarget.getFramebufferId());
            GLES20.glViewport(0, 0, effectTarget.getSize().width, effectTarget.getSize().height);
            effectProgram.use();
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            ((Buffer) vertexCoords).position(0);
            GLES20.glVertexAttribPointer(effectProgram.getAttributeLocation("position"), 2, GLES20.GL_FLOAT, false, 0, vertexCoords);
            GLES20.glEnableVertexAttribArray(effectProgram.getAttributeLocation("position"));
            ((Buffer) textureCoords).position(0);
            GLES20.glVertexAttribPointer(effectProgram.getAttributeLocation("inputTextureCoordinate"), 2, GLES20.GL_FLOAT, false, 0, textureCoords);
            GLES20.glEnableVertexAttribArray(effectProgram.getAttributeLocation("inputTextureCoordinate"));
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scaledTarget.getTextureId());
            GLES20.glUniform1i(effectProgram.getUniformLocation("inputImageTexture"), 0);
            // The size uniform is the effect target's pixel size, for example 180x101.
            GLES20.glUniform2fv(effectProgram.getUniformLocation("size"), 1, new float[]{effectTarget.getSize().width, effectTarget.getSize().height}, 0);
            GLES20.glUniform1f(effectProgram.getUniformLocation("intensity"), lens.getSpotSettings().getIntensity());
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(effectProgram.getAttributeLocation("position"));
            GLES20.glDisableVertexAttribArray(effectProgram.getAttributeLocation("inputTextureCoordinate"));
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        });
        // Third pass: halves the effect output again and reads it back while still inside the down
        // target's render callback.
        downTarget.render(() -> {
            copyProgram.use();
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            ((Buffer) vertexCoords).position(0);
            GLES20.glVertexAttribPointer(copyProgram.getAttributeLocation("position"), 2, GLES20.GL_FLOAT, false, 0, vertexCoords);
            GLES20.glEnableVertexAttribArray(copyProgram.getAttributeLocation("position"));
            ((Buffer) textureCoords).position(0);
            GLES20.glVertexAttribPointer(copyProgram.getAttributeLocation("inputTextureCoordinate"), 2, GLES20.GL_FLOAT, false, 0, textureCoords);
            GLES20.glEnableVertexAttribArray(copyProgram.getAttributeLocation("inputTextureCoordinate"));
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, effectTarget.getTextureId());
            GLES20.glUniform1i(copyProgram.getUniformLocation("inputImageTexture"), 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(copyProgram.getAttributeLocation("position"));
            GLES20.glDisableVertexAttribArray(copyProgram.getAttributeLocation("inputTextureCoordinate"));
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            ((Buffer) pixelBuffer).position(0);
            // glReadPixels writes rows starting from the bottom of the image, so row 0 in the
            // buffer is the lowest row.
            GLES20.glReadPixels(0, 0, downTarget.getSize().width, downTarget.getSize().height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        });
        // The passes leave a smaller viewport in place, so the caller's full target size is
        // restored.
        GLES20.glViewport(0, 0, target.getSize().width, target.getSize().height);
        int w = downTarget.getSize().width;
        int h = downTarget.getSize().height;
        List<RenderOffset> spotsNew = new ArrayList<>();
        // Every pixel with a nonzero green channel becomes a spot sized by that value.
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // Byte offset 1 within each 4-byte RGBA pixel is the green channel.
                byte green = pixelBuffer.get((y * w + x) * 4 + 1);
                if (green != 0) {
                    // Masking with 0xff reads the byte as unsigned. Green 255 gives a radius of
                    // 2.0, and green 128 gives about 1.004.
                    float spotR = (green & 0xff) / 255f * 2f;
                    // Coordinates are doubled to map back to scaled-target pixels, and the row is
                    // flipped with h - y. With h = 50, row y = 0 maps to 100.
                    spotsNew.add(RenderOffset.of(x * 2, (h - y) * 2, spotR, spotR));
                }
            }
        }
        // A new list replaces the old one instead of being modified, so a list already handed out
        // by getSpots stays unchanged.
        spots = spotsNew;
    }

    public int getTextureId() {
        return scaledTarget != null ? scaledTarget.getTextureId() : -1;
    }

    public Size getSize() {
        return scaledTarget != null ? scaledTarget.getSize() : Size.of(0, 0);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<RenderOffset> getSpots() {
        return spots;
    }

    /**
     * The effect shader source must declare the position and texture-coordinate attributes and the
     * inputImageTexture, size and intensity uniforms, because the constructor registers those
     * names.
     */
    private static final String fragmentShader = EncodedStrings.primaryString;

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "   gl_Position = position;\n" +
            "   textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * Pass-through shader used for both copy passes. The scaling comes only from the size of the
     * target being drawn into.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate.xy);\n" +
            "}";

    /**
     * Shared by all instances. Filling these buffers leaves their position at the end, so each
     * pass resets it to 0 before glVertexAttribPointer.
     */
    private static final FloatBuffer vertexCoords;
    private static final FloatBuffer textureCoords;

    static {
        // Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left,
        // top-right.
        float[] vertexArr = new float[]{
                -1, -1,
                 1, -1,
                -1,  1,
                 1,  1
        };
        // 32 bytes hold the 8 floats at 4 bytes each.
        vertexCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexArr);
        // Texture corners in the same order as the vertices, so the image is copied without
        // flipping.
        float[] textureArr = new float[]{
                0, 0,
                1, 0,
                0, 1,
                1, 1
        };
        textureCoords = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(textureArr);
    }
}
