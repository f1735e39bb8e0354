/*
 * Recolours a source texture with contrast, brightness and saturation taken from the lens colour
 * settings, drawing one full-target quad per call. The shader program is built lazily on the first
 * draw, reused on later draws, and deleted by release, so the next draw after a release builds it
 * again. The vertex and texture coordinate buffers are inherited from the superclass, and
 * isEnabled lets it decide whether this pass runs.
 */
package co.talnotec.render.filter;

import android.opengl.GLES20;

import co.talnotec.gfx.params.CameraLens;
import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;

import java.nio.Buffer;

import lombok.NonNull;

public class ColorAdjustFilter extends GpuFilter {

    public ColorAdjustFilter(CameraLens lens) {
        super(lens);
    }

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            " gl_Position = position;\n" +
            " textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * Contrast scales each channel around 0.5: with contrast 2, a channel of 0.75 becomes (0.75 -
     * 0.5) * 2 + 0.5 = 1.0. Saturation mixes from grey (0) to unchanged colour (1), and values
     * above 1 push past the original. Each branch is skipped at its neutral value.
     */
    private static final String FRAGMENT_SHADER =
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float contrast;\n" +
            "uniform lowp float brightness;\n" +
            "uniform lowp float saturation;\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 rgb = textureColor.rgb;\n" +
            "    if (contrast != 1.0) {\n" +
            "        rgb = (rgb - vec3(0.5)) * contrast + vec3(0.5);\n" +
            "    }\n" +
            "    if (brightness != 0.0) {\n" +
            "        rgb = rgb + vec3(brightness);\n" +
            "    }\n" +
            "    if (saturation != 1.0) {\n" +
            "        lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
            "        lowp vec3 greyScaleColor = vec3(luminance);\n" +
            "        rgb = mix(greyScaleColor, rgb, saturation);\n" +
            "    }\n" +
            "    gl_FragColor = vec4(rgb, textureColor.w);\n" +
            "}";

    private ShaderProgram program;

    /**
     * Returns at once once a program exists. The registered names must match the shader sources,
     * because draw looks up every location by these same strings.
     */
    private void initProgram() {
        if (program != null) return;
        program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        program.registerAttribute("position");
        program.registerAttribute("inputTextureCoordinate");
        program.registerUniform("inputImageTexture");
        program.registerUniform("contrast");
        program.registerUniform("brightness");
        program.registerUniform("saturation");
    }

    /**
     * Nulling the field lets initProgram build a fresh program if draw is called again.
     */
    @Override public void release() {
        if (program != null) {
            program.delete();
            program = null;
        }
    }

    @Override protected boolean isEnabled() {
        return lens.getColorSettings().isEnabled();
    }

    @Override protected void draw(@NonNull TextureFrame source, @NonNull RenderTarget target) {
        initProgram();
        // If the shaders failed to build, nothing is drawn and the target is left as it was.
        if (!program.isValid()) return;
        program.use();
        int attrPosition = program.getAttributeLocation("position");
        int attrInputTexCoord = program.getAttributeLocation("inputTextureCoordinate");
        int uniInputTexSampler = program.getUniformLocation("inputImageTexture");
        int uniContrast = program.getUniformLocation("contrast");
        int uniBrightness = program.getUniformLocation("brightness");
        int uniSaturation = program.getUniformLocation("saturation");
        ((Buffer) vertexBuffer).position(0);
        // Two floats per vertex with stride 0, so the buffer must hold tightly packed x,y pairs.
        GLES20.glVertexAttribPointer(attrPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(attrPosition);
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(attrInputTexCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attrInputTexCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source.textureId);
        // The sampler reads unit 0, which is the unit activated just above.
        GLES20.glUniform1i(uniInputTexSampler, 0);
        // The three settings are read again on every draw, so changes made between frames take
        // effect on the next frame.
        GLES20.glUniform1f(uniContrast, lens.getColorSettings().contrast);
        GLES20.glUniform1f(uniBrightness, lens.getColorSettings().brightness);
        GLES20.glUniform1f(uniSaturation, lens.getColorSettings().saturation);
        // Four vertices as a triangle strip make the two triangles of one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attribute arrays and texture binding are cleared so later passes do not inherit this
        // pass's state.
        GLES20.glDisableVertexAttribArray(attrPosition);
        GLES20.glDisableVertexAttribArray(attrInputTexCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
