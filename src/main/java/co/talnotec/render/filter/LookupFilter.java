/*
 * Recolors each pixel through a lookup-table image and blends the result with the original by the
 * lens intensity. The table is read from an asset named after the lens label plus ".png". The
 * bitmap is loaded in the constructor, and only when the label is enabled at that time. It is
 * uploaded to a GL texture on the first draw and kept until release, which also recycles the
 * bitmap and deletes the program. draw puts the input on texture unit 0 and the table on unit 1.
 */
package co.talnotec.render.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import co.talnotec.encoding.AssetBitmapLoader;
import co.talnotec.gfx.gl.GlTextures;
import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import lombok.NonNull;

public class LookupFilter extends GpuFilter {

    private ShaderProgram program;

    /**
     * -1 means no texture has been uploaded yet; draw and release both test for this value.
     */
    private int lookupTexture = -1;
    /**
     * Null unless the label was enabled when this filter was constructed, and null again after
     * release.
     */
    private Bitmap lutBitmap;

    public LookupFilter(CameraLens lens) {
        super(lens);
        if (lens.getLabel().isEnabled()) {
            // For example, a label name of "warm" loads "warm.png".
            String fileName = lens.getLabel().name.concat(".png");
            lutBitmap = AssetBitmapLoader.getInstance().loadBitmap(fileName);
        }
    }

    private void initProgram() {
        if (program == null) {
            // In the fragment shader, blue picks the tile and red and green pick the spot inside
            // it. Example: blue 0.5 gives blueColor 31.5; floor 31 gives quad1 (x=7, y=3) and ceil
            // 32 gives quad2 (x=0, y=4), and the two samples are mixed with weight fract = 0.5.
            // Inside a tile, x = tile*0.125 + 0.5/512 + (0.125 - 1/512)*red, so coordinates stay
            // half a texel inside the tile and linear filtering does not blend in the neighbouring
            // tile.
            String vertexShader =
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "attribute vec4 inputTextureCoordinate2;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "varying vec2 textureCoordinate2;\n" +

                    "void main()\n" +
                    "{\n" +
                    "  gl_Position = position;\n" +
                    "  textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "  textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                    "}";

            // Maps each color through a 512x512 lookup table laid out as 8x8 tiles.
            String fragmentShader =
                    "varying highp vec2 textureCoordinate;\n" +
                    "varying highp vec2 textureCoordinate2;\n" +

                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform sampler2D inputImageTexture2;\n" +
                    "uniform mediump float intensity;\n" +

                    "void main()\n" +
                    "{\n" +
                    "  mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "  textureColor = clamp(textureColor, vec4(0.0), vec4(1.0));\n" +

                    "  mediump float blueColor = textureColor.b * 63.0;\n" +

                    "  mediump vec2 quad1;\n" +
                    "  quad1.y = floor(floor(blueColor) / 8.0);\n" +
                    "  quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +

                    "  mediump vec2 quad2;\n" +
                    "  quad2.y = floor(ceil(blueColor) / 8.0);\n" +
                    "  quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +

                    "  quad1 = clamp(quad1, vec2(0.0), vec2(7.0));\n" +
                    "  quad2 = clamp(quad2, vec2(0.0), vec2(7.0));\n" +

                    "  highp vec2 texPos1;\n" +
                    "  texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
                    "  texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +

                    "  highp vec2 texPos2;\n" +
                    "  texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
                    "  texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +

                    "  mediump vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n" +
                    "  mediump vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n" +

                    "  mediump vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
                    "  if ( intensity < 1.0 ) { gl_FragColor = vec4((1.0-intensity)*textureColor.rgb + intensity*newColor.rgb, 1.0); return; }\n" +
                    "  gl_FragColor = vec4(newColor.rgb, 1.0);\n" +
                    "}";

            // In the shader, intensity below 1 blends the original and mapped colors linearly,
            // while 1 or above outputs only the mapped color; alpha is always written as 1.
            program = new ShaderProgram(vertexShader, fragmentShader);
            program.registerAttribute("position");
            program.registerAttribute("inputTextureCoordinate");
            program.registerUniform("inputImageTexture");
            program.registerUniform("inputImageTexture2");
            program.registerUniform("intensity");
        }
    }

    /**
     * Releases the program, the bitmap and the GL texture, each only if it exists.
     */
    @Override
    public void release() {
        if (program != null) {
            program.delete();
            program = null;
        }

        if (lutBitmap != null) {
            lutBitmap.recycle();
            lutBitmap = null;
        }

        // The texture is deleted only if it was uploaded; resetting to -1 marks it as not
        // uploaded.
        if (lookupTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{lookupTexture}, 0);
            lookupTexture = -1;
        }
    }

    /**
     * Gated by the label setting; when it is off, apply skips this pass and returns the input
     * frame.
     */
    @Override
    protected boolean isEnabled() { return lens.getLabel().isEnabled(); }

    @Override
    protected void draw(@NonNull TextureFrame input, @NonNull RenderTarget target) {
        initProgram();
        if (program.isValid()) {
            program.use();

            final int position          = program.getAttributeLocation("position");
            final int inputTextureCoord = program.getAttributeLocation("inputTextureCoordinate");
            final int texture           = program.getUniformLocation("inputImageTexture");
            final int texture2          = program.getUniformLocation("inputImageTexture2");
            final int intensity         = program.getUniformLocation("intensity");

            // The upload happens only on the first draw, with unit 1 active; the texture is still
            // bound to unit 1 explicitly further down on every draw.
            if (lookupTexture == -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                lookupTexture = GlTextures.load(lutBitmap, -1, false);
            }

            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(position);

            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(inputTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(inputTextureCoord);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, input.textureId);
            // The input goes on unit 0; the lookup table takes unit 1 so both textures can be
            // sampled in the same draw.
            GLES20.glUniform1i(texture, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
            // The sampler uniform is set to 1 to match the unit the table was bound on.
            GLES20.glUniform1i(texture2, 1);

            // An intensity of 0 keeps the original colors, 0.5 gives an even blend, and 1 uses the
            // table output alone.
            GLES20.glUniform1f(intensity, lens.getIntensity());

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(inputTextureCoord);
            // The active unit is still 1 at this point, so this clears the lookup-table binding;
            // unit 0 keeps the input texture bound.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
