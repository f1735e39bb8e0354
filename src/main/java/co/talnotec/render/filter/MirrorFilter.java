/*
 * Draws the input unchanged as a full-screen quad, then alpha-blends the lens overlay bitmap on
 * top at its pixel size and at the offset from lens.getOverlay(). Both draws use the same
 * pass-through shader; only the vertex positions and the bound texture change between them. The
 * overlay is uploaded to a texture on the first draw and deleted, along with the program, in
 * release. The pass is gated by the overlay setting.
 */
package co.talnotec.render.filter;

import android.opengl.GLES20;

import co.talnotec.encoding.Size;
import co.talnotec.gfx.gl.GlTextures;
import co.talnotec.gfx.gl.RenderOffset;
import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import lombok.NonNull;

public class MirrorFilter extends GpuFilter {

    private ShaderProgram program;

    /**
     * -1 means the overlay bitmap has not been uploaded yet.
     */
    private int overlayTexture = -1;
    /**
     * Holds the 8 floats of the overlay quad, rewritten on every draw; it is kept apart from
     * vertexBuffer so the full-screen quad stays as it is.
     */
    private FloatBuffer overlayBuffer = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    public MirrorFilter(CameraLens lens) { super(lens); }

    private void initProgram() {
        if (program == null) {
            final String vertexShader =
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "varying vec2 textureCoordinate;\n" +

                    "void main()\n" +
                    "{\n" +
                    " gl_Position = position;\n" +
                    " textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";

            final String fragmentShader =
                    "varying highp vec2 textureCoordinate;\n" +

                    "uniform sampler2D inputImageTexture;\n" +
                    "void main()\n" +
                    "{\n" +
                    " gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";

            program = new ShaderProgram(vertexShader, fragmentShader);
            program.registerAttribute("position");
            program.registerAttribute("inputTextureCoordinate");
            program.registerUniform("inputImageTexture");
        }
    }

    /**
     * Deletes the program and the overlay texture, each only if it exists, and resets the fields
     * so the next draw builds and uploads again.
     */
    @Override
    public void release() {
        if (program != null) {
            program.delete();
            program = null;
        }

        if (overlayTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{overlayTexture}, 0);
            overlayTexture = -1;
        }
    }

    /**
     * Gated by the overlay setting; when it is off, apply returns the input frame untouched.
     */
    @Override
    protected boolean isEnabled() { return lens.getOverlay().isEnabled(); }

    @Override
    protected void draw(@NonNull TextureFrame input, @NonNull RenderTarget target) {
        initProgram();
        if (program.isValid()) {
            program.use();

            // Uploads only when no texture is held, so later draws keep using the texture made
            // from the first bitmap until release resets this field.
            if (overlayTexture == -1) {
                overlayTexture = GlTextures.load(lens.getOverlay().bitmap, -1, false);
            }

            final int position = program.getAttributeLocation("position");
            final int inputTextureCoord = program.getAttributeLocation("inputTextureCoordinate");
            final int texture = program.getUniformLocation("inputImageTexture");

            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(position);

            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(inputTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(inputTextureCoord);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, input.textureId);
            GLES20.glUniform1i(texture, 0);

            // The first draw copies the whole input across the target before the overlay is placed
            // on top.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // render mirror texture
            {
                // Overlay size in pixels, taken from the bitmap itself.
                final Size mirrorSize  = Size.of(lens.getOverlay().bitmap.getWidth(), lens.getOverlay().bitmap.getHeight());
                final Size renderSize  = input.getTarget().getSize();
                // One pixel as a fraction of the input's render size, used to turn the overlay's
                // pixel size into the 0..1 range.
                final float widthStep  = 1f / renderSize.width;
                final float heightStep = 1f / renderSize.height;

                // Offsets are fractions of the render size, measured from the left and from the
                // top. y is flipped into GL's bottom-up range and lowered by the overlay height,
                // so it becomes the overlay's lower edge. Example: render height 1000, overlay
                // height 200 and offset.y 0.1 give 1 - 0.1 - 0.2 = 0.7.
                RenderOffset mirrorOffset = RenderOffset.of(lens.getOverlay().offset.x,
                        (1f - lens.getOverlay().offset.y - mirrorSize.height * heightStep));

                // Maps 0..1 to clip space with *2-1. Continuing the example, the lower edge 0.7
                // becomes 0.4 and the upper edge 0.9 becomes 0.8. topleftPoint holds the smallest
                // x and y, and bottomRightPoint holds the largest.
                RenderOffset topleftPoint = RenderOffset.of(mirrorOffset.x * 2 - 1, mirrorOffset.y * 2 - 1);
                RenderOffset bottomRightPoint = RenderOffset.of((mirrorOffset.x + widthStep * mirrorSize.width) * 2 - 1, (mirrorOffset.y + heightStep * mirrorSize.height) * 2 - 1);
                RenderOffset topRightPoint = RenderOffset.of(bottomRightPoint.x, topleftPoint.y);
                RenderOffset botLeftPoint = RenderOffset.of(topleftPoint.x, bottomRightPoint.y);

                // Source-over blending, so transparent pixels in the overlay let the already-drawn
                // input show through.
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                overlayBuffer.position(0);
                // With the default textureBuffer, t=0 lands on the quad's upper edge (largest y)
                // and t=1 on its lower edge, the reverse of the full-screen quad; x runs left to
                // right in both.
                overlayBuffer.put(new float[]{
                        botLeftPoint.x, botLeftPoint.y,
                        bottomRightPoint.x, bottomRightPoint.y,
                        topleftPoint.x, topleftPoint.y,
                        topRightPoint.x, topRightPoint.y
                });

                // Rewound after the put, because put leaves the position at the end and GL would
                // otherwise read past the data.
                overlayBuffer.position(0);
                GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, overlayBuffer);
                GLES20.glEnableVertexAttribArray(position);

                textureBuffer.position(0);
                GLES20.glVertexAttribPointer(inputTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
                GLES20.glEnableVertexAttribArray(inputTextureCoord);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // The overlay reuses unit 0, so the sampler uniform stays at 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
                GLES20.glUniform1i(texture, 0);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }

            // Runs after both draws, so the next filter starts without these attribute arrays or
            // this texture bound.
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(inputTextureCoord);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
