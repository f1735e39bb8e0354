/*
 * Fades the image toward a vignette color as pixels move away from the center, with an optional
 * brightening near the center. Every parameter comes from lens.getVignette() and is uploaded on
 * each draw. The shader computes a distance d and an opacity from smoothstep(vignetteEnd,
 * vignetteStart, d): opacity 1 keeps the pixel and 0 replaces it with the vignette color. The
 * program is built on the first draw and deleted by release.
 */
package co.talnotec.render.filter;

import android.opengl.GLES20;

import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import lombok.NonNull;

public class VignetteFilter extends GpuFilter {

    private ShaderProgram program;

    public VignetteFilter(CameraLens lens) { super(lens); }

    private void initProgram() {
        if (program == null) {
            // Built only while program is null, so every draw after the first reuses it.
            String vertexShader =
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "varying vec2 textureCoordinate;\n" +

                    "void main()\n" +
                    "{\n" +
                    " gl_Position = position;\n" +
                    " textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";

            // With type 0, d is the plain distance from the center; a corner gives about 0.707.
            // With type above 0, p = 1 + (end-start)*2 and d = start/1.25 + length(|uv-0.5|^p)*(1
            // + end - start); for example, start 0.3 and end 0.7 give p = 1.8 and a scale of 1.4.
            String fragmentShader =
                    "varying highp vec2 textureCoordinate;\n" +

                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform lowp int type;\n" +
                    "uniform highp vec3 vignetteColor;\n" +
                    "uniform highp float vignetteStart;\n" +
                    "uniform highp float vignetteEnd;\n" +

                    "uniform lowp int useHighlight;\n" +
                    "uniform highp float highlightEnd;\n" +
                    "uniform highp float highlightWeight;\n" +

                    "void main()\n" +
                    "{\n" +
                    " highp vec3 rgb = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +

                    " highp float d = 0.0;\n" +
                    " if ( type > 0 ) {\n" + // type = 1
                    "   mediump float p = 1.0 + (vignetteEnd - vignetteStart)*2.0;\n" +
                    "   d = vignetteStart/1.25 + length(pow(abs(textureCoordinate - vec2(0.5, 0.5)), vec2(p, p))*(1.0 + (vignetteEnd - vignetteStart)));\n" +
                    " } else {\n" + // type = 0
                    "   d = distance(textureCoordinate, vec2(0.5,0.5));\n" +
                    " }\n" +

                    " if ( useHighlight > 0 ) {\n" +
                    "   highp float od = distance(textureCoordinate, vec2(0.5,0.5));\n" +
                    "   rgb = rgb * (1.0 + smoothstep(highlightEnd, 0.0, od)*highlightWeight);\n" +
                    " }\n" +

                    " highp float vignetteOpacity = smoothstep(vignetteEnd, vignetteStart, d);\n" +
                    " rgb = mix(vignetteColor, rgb, vignetteOpacity);\n" +

                    " gl_FragColor = vec4(vec3(rgb),1.0);\n" +
                    "}";

            // All eight uniform names are registered so draw can fetch their locations by the same
            // strings.
            program = new ShaderProgram(vertexShader, fragmentShader);
            program.registerAttribute("position");
            program.registerAttribute("inputTextureCoordinate");
            program.registerUniform("inputImageTexture");
            program.registerUniform("type");
            program.registerUniform("vignetteColor");
            program.registerUniform("vignetteStart");
            program.registerUniform("vignetteEnd");
            program.registerUniform("useHighlight");
            program.registerUniform("highlightEnd");
            program.registerUniform("highlightWeight");
        }
    }

    /**
     * Deletes the program if it exists and clears the field, so the next draw builds it again.
     */
    @Override
    public void release() {
        if (program != null) {
            program.delete();
            program = null;
        }
    }

    /**
     * Gated by the vignette setting; when it is off, apply returns the input frame untouched.
     */
    @Override
    protected boolean isEnabled() { return lens.getVignette().isEnabled(); }

    @Override
    protected void draw(@NonNull TextureFrame input, @NonNull RenderTarget target) {
        initProgram();
        // Highlight: the color is multiplied by 1 + smoothstep(highlightEnd, 0, od)*weight. At the
        // center od is 0, giving 1 + weight; at or beyond highlightEnd the factor is 1. This
        // happens before the vignette mix, and alpha is always written as 1.
        if (program.isValid()) {
            program.use();

            final int position               = program.getAttributeLocation("position");
            final int inputTextureCoord      = program.getAttributeLocation("inputTextureCoordinate");
            final int texture                = program.getUniformLocation("inputImageTexture");

            final int type                   = program.getUniformLocation("type");
            final int vignetteColor          = program.getUniformLocation("vignetteColor");
            final int vignetteStart          = program.getUniformLocation("vignetteStart");
            final int vignetteEnd            = program.getUniformLocation("vignetteEnd");

            final int highlightUse           = program.getUniformLocation("useHighlight");
            final int highlightEnd           = program.getUniformLocation("highlightEnd");
            final int highlightWeight        = program.getUniformLocation("highlightWeight");

            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(position);

            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(inputTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(inputTextureCoord);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, input.textureId);
            GLES20.glUniform1i(texture, 0);

            // The uniform is an int, and any value above 0 selects the power curve.
            GLES20.glUniform1i(type, lens.getVignette().type);
            // Reads three floats from color starting at index 0 as one vec3, so the array must
            // hold at least three.
            GLES20.glUniform3fv(vignetteColor, 1, lens.getVignette().color, 0);
            // Opacity is the smoothstep of d between end and start. Example: start 0.3, end 0.7
            // and d 0.5 give t = (0.5-0.7)/(0.3-0.7) = 0.5 and opacity 0.5, which is an even mix
            // of pixel and vignette color.
            GLES20.glUniform1f(vignetteStart, lens.getVignette().start);
            GLES20.glUniform1f(vignetteEnd, lens.getVignette().end);

            // The shader declares useHighlight as an int, so the flag is sent as 1 or 0.
            GLES20.glUniform1i(highlightUse, (lens.getVignette().highlight.isEnabled()) ? 1 : 0);
            GLES20.glUniform1f(highlightEnd, lens.getVignette().highlight.end);
            GLES20.glUniform1f(highlightWeight, lens.getVignette().highlight.weight);

            // Four strip vertices cover the quad; afterwards the arrays are disabled and unit 0 is
            // unbound for the next pass.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(inputTextureCoord);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
