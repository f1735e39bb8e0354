/*
 * Copies the input texture into the output target, sampling only the crop rectangle when it
 * differs from the unit rectangle, so the cropped region fills the whole target. FilterChain sizes
 * that target from the same crop fractions, which keeps the copy at the crop's pixel size. It is
 * enabled only while cropping is on, and each draw writes the inherited textureBuffer before
 * drawing, so the coordinates of any crop stay in that buffer until the next draw rewrites them.
 * The shader program is compiled on first draw and kept until release.
 */
package co.talnotec.render.filter;

import android.opengl.GLES20;

import co.talnotec.gfx.gl.RenderOffset;
import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import java.nio.Buffer;

import lombok.NonNull;

public class PassThroughFilter extends GpuFilter
{
    /**
     * Null before the first draw and after release; initProgram rebuilds it on demand.
     */
    private ShaderProgram program;

    public PassThroughFilter(CameraLens lens) {
        super(lens);
    }

    private void initProgram() {
        if (program == null) {
            String fragmentShader = "" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "void main()\n" +
                    "{\n" +
                    " gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";

            String vertexShader = "" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main()\n" +
                    "{\n" +
                    " gl_Position = position;\n" +
                    " textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";

            program = new ShaderProgram(vertexShader, fragmentShader);
            program.registerAttribute("position");
            program.registerAttribute("inputTextureCoordinate");
            program.registerUniform("inputImageTexture");
        }
    }

    @Override
    public void release() {
        if (program != null) {
            program.delete();
            program = null;
        }
    }

    @Override
    protected boolean isEnabled() {
        // Only the crop switch enables this filter, and FilterChain also runs its spot sampling
        // only after this filter.
        return lens.getCrop().isEnabled();
    }

    @Override
    protected void draw(@NonNull TextureFrame inputFrame, @NonNull RenderTarget outputFramebuffer) {
        initProgram();
        if (!program.isValid())
            return;

        // left and top are the offset of the crop and right and bottom its width and height as
        // fractions of the texture.
        if (!lens.getCrop().getRect().equals(CameraLens.CropRect.UNIT))
        {
            CameraLens.CropRect rect = lens.getCrop().getRect();

            float ox = rect.left;
            float oy = rect.top;
            float sx = rect.right;
            float sy = rect.bottom;

            // Rows are measured downward but texture y grows upward, hence 1 - y: left 0.25, top
            // 0.1, right 0.5, bottom 0.5 give p0 (0.25, 0.4), p1 (0.75, 0.9), p2 (0.75, 0.4) and
            // p3 (0.25, 0.9).
            RenderOffset p0 = RenderOffset.of(ox, 1 - (oy + sy));
            RenderOffset p1 = RenderOffset.of(ox + sx, 1 - oy);
            RenderOffset p2 = RenderOffset.of(p1.x, p0.y);
            RenderOffset p3 = RenderOffset.of(p0.x, p1.y);

            ((Buffer) textureBuffer).position(0);
            // The order bottom-left, bottom-right, top-left, top-right matches the strip order of
            // the full-texture coordinates used when there is no crop.
            textureBuffer.put(new float[] {
                    p0.x,p0.y,          p2.x,p2.y,
                    p3.x,p3.y,          p1.x,p1.y
            });
        } else {
            // Back to the whole texture after an earlier crop.
            ((Buffer) textureBuffer).position(0);
            textureBuffer.put(new float[] {0, 0, 1, 0, 0, 1, 1, 1});
        }

        program.use();

        int aPosition = program.getAttributeLocation("position");
        int aTextureCoord = program.getAttributeLocation("inputTextureCoordinate");
        int uInputImageTexture = program.getUniformLocation("inputImageTexture");

        ((Buffer) vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);

        ((Buffer) textureBuffer).position(0);
        // The put above advanced the buffer by eight floats, and glVertexAttribPointer reads from
        // the current position, so the rewind just before is needed.
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(aTextureCoord);

        // Unit 0 and the 0 given to glUniform1i must agree so the sampler reads the input frame.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputFrame.textureId);
        GLES20.glUniform1i(uInputImageTexture, 0);

        // Four vertices as a triangle strip cover the whole target with two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
