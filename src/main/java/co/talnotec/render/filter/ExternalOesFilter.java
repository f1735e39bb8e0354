/*
 * Draws an external OES texture (the kind read through GL_OES_EGL_image_external) unchanged into
 * the render target, using a full-screen quad. The shader program is built on the first draw and
 * then reused until release deletes it. isEnabled always returns true, so the base class's apply
 * runs this pass on every call.
 */
package co.talnotec.render.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import lombok.NonNull;

public class ExternalOesFilter extends GpuFilter {

    /**
     * Null until the first draw and again after release; while set, it holds one compiled program
     * that is reused across frames.
     */
    private ShaderProgram program;

    public ExternalOesFilter(CameraLens lens) {
        super(lens);
    }

    /**
     * Compiles only while program is null, so every draw after the first reuses the program, and a
     * draw after release compiles it again.
     */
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

            // The fragment shader has to enable the external-image extension and read through
            // samplerExternalOES, because a plain sampler2D cannot read an OES texture.
            final String fragmentShader =
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "uniform samplerExternalOES inputImageTexture;\n" +

                    "void main()\n" +
                    "{\n" +
                    " gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";

            program = new ShaderProgram(vertexShader, fragmentShader);
            program.registerAttribute("position");
            program.registerAttribute("inputTextureCoordinate");
            // These registered names must match the lookups in draw, since draw fetches locations
            // by the same strings.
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

    /**
     * Always true, so this pass runs whatever the lens settings are.
     */
    @Override
    protected boolean isEnabled() { return true; }

    @Override
    protected void draw(@NonNull TextureFrame input, @NonNull RenderTarget target) {
        initProgram();
        // If the program failed to build, this pass draws nothing.
        if (program.isValid()) {
            program.use();

            final int position = program.getAttributeLocation("position");
            final int inputTextureCoord = program.getAttributeLocation("inputTextureCoordinate");
            final int texture = program.getUniformLocation("inputImageTexture");

            vertexBuffer.position(0);
            // Two floats per vertex, tightly packed (stride 0); position(0) comes first so GL
            // reads from the start of the buffer rather than from where the last put left it.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(position);

            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(inputTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(inputTextureCoord);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // Binds to GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D so the binding matches
            // the samplerExternalOES uniform, which is pointed at unit 0 below.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, input.textureId);
            GLES20.glUniform1i(texture, 0);

            // Four vertices in strip order cover the quad held in vertexBuffer.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(inputTextureCoord);
            // Disabling the arrays and unbinding means the next filter starts without these
            // attribute arrays or this texture active.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
    }
}
