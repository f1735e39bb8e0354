/*
 * Rotates the hue of every pixel by a uniform angle. The shader converts RGB to YIQ, treats (I, Q)
 * as a vector whose angle is the hue and whose length is the chroma, subtracts hueAdjust from that
 * angle, and converts back. Luma Y and alpha are kept. Both the angle and the on/off switch come
 * from lens.getExposure(); the program is built on the first draw and deleted by release.
 */
package co.talnotec.render.filter;

import android.opengl.GLES20;

import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import lombok.NonNull;

public class HueAdjustFilter extends GpuFilter {

    private ShaderProgram program;

    public HueAdjustFilter(CameraLens lens) { super(lens); }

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

            // Worked example: a pixel with I=0.1 and Q=0 has hue 0 and chroma 0.1. With hueAdjust
            // = 1.5708 (π/2 radians, because atan, sin and cos work in radians), the hue becomes
            // -π/2, which gives I≈0 and Q=-0.1. The w component of every constant vector is 0, so
            // alpha never enters the dot products, and only r, g and b are overwritten, so the
            // sampled alpha passes through unchanged.
            final String fragmentShader =
                    " precision highp float;\n" +
                    " varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    " uniform sampler2D inputImageTexture;\n" +
                    " uniform mediump float hueAdjust;\n" +
                    " const highp  vec4  kRGBToYPrime = vec4 (0.299, 0.587, 0.114, 0.0);\n" +
                    " const highp  vec4  kRGBToI     = vec4 (0.595716, -0.274453, -0.321263, 0.0);\n" +
                    " const highp  vec4  kRGBToQ     = vec4 (0.211456, -0.522591, 0.31135, 0.0);\n" +
                    " \n" +
                    " const highp  vec4  kYIQToR   = vec4 (1.0, 0.9563, 0.6210, 0.0);\n" +
                    " const highp  vec4  kYIQToG   = vec4 (1.0, -0.2721, -0.6474, 0.0);\n" +
                    " const highp  vec4  kYIQToB   = vec4 (1.0, -1.1070, 1.7046, 0.0);\n" +
                    " \n" +
                    " void main ()\n" +
                    " {\n" +
                    // Sample the input pixel
                    "     highp vec4 color   = texture2D(inputImageTexture, textureCoordinate);\n" +
                    // Convert to YIQ
                    "     highp float   YPrime  = dot (color, kRGBToYPrime);\n" +
                    "     highp float   I      = dot (color, kRGBToI);\n" +
                    "     highp float   Q      = dot (color, kRGBToQ);\n" +
                    // Calculate the hue and chroma
                    "     highp float   hue     = atan (Q, I);\n" +
                    "     highp float   chroma  = sqrt (I * I + Q * Q);\n" +
                    // Rotate the hue
                    "     hue += (-hueAdjust);\n" +
                    "     Q = chroma * sin (hue);\n" +
                    "     I = chroma * cos (hue);\n" +
                    // Convert back to RGB
                    "     highp vec4    yIQ   = vec4 (YPrime, I, Q, 0.0);\n" +
                    "     color.r = dot (yIQ, kYIQToR);\n" +
                    "     color.g = dot (yIQ, kYIQToG);\n" +
                    "     color.b = dot (yIQ, kYIQToB);\n" +
                    "     gl_FragColor = color;\n" +
                    " }";

            // Built only while program is null; every draw after the first reuses it.
            program = new ShaderProgram(vertexShader, fragmentShader);
            program.registerAttribute("position");
            program.registerAttribute("inputTextureCoordinate");
            program.registerUniform("inputImageTexture");
            // hueAdjust is registered here so draw can fetch its location by the same name.
            program.registerUniform("hueAdjust");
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
     * Gated by the exposure setting; when it is off, apply returns the input frame untouched and
     * no pass is drawn.
     */
    @Override
    protected boolean isEnabled() { return lens.getExposure().isEnabled(); }

    @Override
    protected void draw(@NonNull TextureFrame input, @NonNull RenderTarget target) {
        initProgram();
        // If the program failed to build, nothing is drawn.
        if (program.isValid()) {
            program.use();

            final int position          = program.getAttributeLocation("position");
            final int inputTextureCoord = program.getAttributeLocation("inputTextureCoordinate");
            final int texture           = program.getUniformLocation("inputImageTexture");
            final int hueAdjust         = program.getUniformLocation("hueAdjust");

            // Rewinds the buffer so GL reads from the first vertex: two floats per vertex, stride
            // 0.
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(position);

            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(inputTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(inputTextureCoord);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // The input is bound as a plain GL_TEXTURE_2D to match the sampler2D in the shader, so
            // an external OES texture would not match here.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, input.textureId);
            GLES20.glUniform1i(texture, 0);

            // The value goes to the shader unchanged as radians. A value of 0 leaves the hue as it
            // is, and π swaps each hue for its opposite. Because the shader adds the negated
            // value, a positive value turns the (I, Q) angle in the negative direction.
            GLES20.glUniform1f(hueAdjust, lens.getExposure().value);

            // Four strip vertices cover the quad; the arrays are disabled and unit 0 unbound
            // afterward, so the next pass starts without them.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(inputTextureCoord);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
