/*
 * Draws one input texture onto a full quad with a plain copy shader, or with a shader that swaps
 * the red and blue channels when built with swapChannels. The program is compiled on the first
 * drawTexture call and kept until release, after which the next call compiles it again. draw
 * passes the frame straight to drawTexture, which binds no framebuffer itself, so output lands in
 * whatever framebuffer is bound at that moment. The quad geometry comes from the vertexBuffer and
 * textureBuffer fields inherited from GpuFilter.
 */
package co.talnotec.render.filter;

import android.opengl.GLES20;

import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import java.nio.Buffer;

import lombok.NonNull;

public class Drawable extends GpuFilter
{
    /**
     * Fixed at construction and read only when the program is first built, so it picks the
     * fragment shader for the life of this instance.
     */
    private final boolean swapChannels;
    /**
     * Null before the first drawTexture and after release; initProgram rebuilds it on the next
     * draw.
     */
    private ShaderProgram program;

    public Drawable(CameraLens lens) {
        this(lens, false);
    }

    public Drawable(CameraLens lens, boolean swapChannels) {
        super(lens);
        this.swapChannels = swapChannels;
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

            if (swapChannels) {
                // The .bgra swizzle swaps red and blue and keeps green and alpha: a texel (0.9,
                // 0.5, 0.1, 1.0) is written as (0.1, 0.5, 0.9, 1.0).
                fragmentShader = "" +
                        "varying highp vec2 textureCoordinate;\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "void main()\n" +
                        "{\n" +
                        " gl_FragColor = texture2D(inputImageTexture, textureCoordinate).bgra;\n" +
                        "}";
            }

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
            // These names must match the shader sources above, because drawTexture looks up
            // locations by the same strings.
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
        return true;
    }

    @Override
    protected void draw(@NonNull TextureFrame inputFrame, @NonNull RenderTarget outputFramebuffer) {
        drawTexture(inputFrame);
    }

    /**
     * Public so callers can draw into their own bound framebuffer without going through draw; an
     * invalid program makes it return without drawing anything.
     */
    public void drawTexture(@NonNull TextureFrame inputFrame) {
        initProgram();
        if (!program.isValid())
            return;

        program.use();

        int aPosition = program.getAttributeLocation("position");
        int aTextureCoord = program.getAttributeLocation("inputTextureCoordinate");
        int uInputImageTexture = program.getUniformLocation("inputImageTexture");

        ((Buffer) vertexBuffer).position(0);
        // Two floats per vertex, tightly packed; the call reads from the buffer's current
        // position, which the rewind just before sets to 0.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);

        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(aTextureCoord);

        // The sampler uniform takes the texture unit index, so unit 0 here and the 0 passed to
        // glUniform1i must agree.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputFrame.textureId);
        GLES20.glUniform1i(uInputImageTexture, 0);

        // Four vertices as a triangle strip form two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);

        // Unbinding leaves unit 0 empty so the next filter starts without this input texture still
        // bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
