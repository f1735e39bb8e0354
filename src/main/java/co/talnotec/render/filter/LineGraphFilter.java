/*
 * Turns the spot points published in the lens blend state into a line overlay and blends it over
 * the frame. Each draw first runs updateTracks, which keeps a history per point position across
 * frames and returns at most 50 weighted points; these are uploaded as a uniform array to a line
 * shader built from a template filled with curve settings. The lines are rendered into an
 * off-screen framebuffer sized to the blend size, then a second pass mixes that texture with the
 * input frame into the output target by screen or add blending. Programs are built once, while
 * tracks carry over from one frame to the next.
 */
package co.talnotec.render.filter;

import android.opengl.GLES20;

import co.talnotec.encoding.EncodedStrings;
import co.talnotec.gfx.gl.RenderOffset;
import co.talnotec.gfx.gl.RenderTarget;
import co.talnotec.gfx.gl.ShaderProgram;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.gfx.params.CameraLens;

import com.annimon.stream.Stream;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

public class LineGraphFilter extends GpuFilter
{
    /**
     * Holds placeholders of the form $(name) that prepareResources replaces with curve settings
     * before compiling.
     */
    private static final String lineShaderTemplate = EncodedStrings.secondaryString;

    /**
     * Off-screen target at the blend size that receives the line pass and is read as the second
     * texture in the blend pass.
     */
    private RenderTarget framebuffer;
    /**
     * Curve settings are baked into the source when this is built, so later changes to values such
     * as lineCount take effect only after release and a rebuild.
     */
    private ShaderProgram lineProgram;
    private ShaderProgram blendProgram;

    /**
     * A fixed position with ten past values, newest at index 0; every update inserts at 0 and
     * removes the last entry so the length stays ten.
     */
    private static class TrackedPoint
    {
        public final RenderOffset point;
        public final ArrayList<Float> history;

        public TrackedPoint(RenderOffset point, ArrayList<Float> history) {
            this.point = point;
            this.history = history;
        }

        public static TrackedPoint create(RenderOffset point, ArrayList<Float> history) {
            return new TrackedPoint(point, history);
        }
    }
    /**
     * Kept across frames; a point joins a track only when its x and y are exactly equal to the
     * track's.
     */
    private ArrayList<TrackedPoint> tracks = new ArrayList<>();
    /**
     * Point count of the previous call, used to detect sudden changes in how many spots were
     * found.
     */
    private int lastPointCount = 0;
    /**
     * Result of the latest updateTracks, read by the line-render lambda in draw.
     */
    private List<RenderOffset> points;

    public LineGraphFilter(CameraLens lens) {
        super(lens);
    }

    /**
     * Order matters: histories are scaled first, then matched tracks get their new value,
     * unmatched ones a zero, empty ones are culled, and only then are new tracks added, so a new
     * track is never scaled, zero-filled or culled in the frame it appears.
     */
    private List<RenderOffset> updateTracks(List<RenderOffset> points) {
        // Drops toward 0 as the count changes: 20 points last frame and 18 now give 1 - 2*4/18 =
        // 0.556, an unchanged count gives 1, and any change of a quarter or more gives 0.
        float speedFactor = Math.min(Math.max(1.0f - Math.abs(lastPointCount - points.size()) * 4.0f / points.size(), 0), 1.0f);
        lastPointCount = points.size();

        // apply some filtering
        for (int i = 0; i < tracks.size(); i++) {
            TrackedPoint t = tracks.get(i);
            for (int j = 0; j < t.history.size(); j++) {
                // Scaling every stored value makes old tracks fade faster when the number of spots
                // jumps; with a factor of 0 all histories become zero.
                t.history.set(j, t.history.get(j) * speedFactor);
            }
        }

        // For each relevant point: check if it belongs to a track. If yes: update the track.
        // If no: insert a zero point into group

        List<RenderOffset> sortedPoints = Stream.of(points).sortBy((p) -> -p.z).limit(25L).toList();

        // Only the 25 points with the largest z are considered; this list holds those that already
        // have a track, the next one those that do not.
        List<RenderOffset> existingPoints = Stream.of(sortedPoints).filter((q) -> {
            return Stream.of(tracks).filter((t) -> {
                    return t.point.x == q.x && t.point.y == q.y;
                }).findFirst().isPresent();
        }).toList();

        // new points
        List<RenderOffset> newPoints = Stream.of(sortedPoints).filter((q) -> {
            return !Stream.of(tracks).filter((t) -> {
                return t.point.x == q.x && t.point.y == q.y;
            }).findFirst().isPresent();
        }).toList();

        for (RenderOffset q: existingPoints) {
            // there should be a match
            TrackedPoint t = Stream.of(tracks).filter((track) -> {
                return track.point.x == q.x && track.point.y == q.y;
            }).findFirst().get();
            // The newest value goes to the front and the oldest falls off, keeping ten entries.
            t.history.add(0, q.z);
            t.history.remove(t.history.size() - 1);
        }

        // Computed after the matched tracks are updated, so each track gets exactly one new entry
        // this frame.
        List<TrackedPoint> unmatchedTracks = Stream.of(tracks).filter((t) -> {
            return !Stream.of(existingPoints).filter((q) -> {
                return t.point.x == q.x && t.point.y == q.y;
            }).findFirst().isPresent();
        }).toList();

        for (TrackedPoint t: unmatchedTracks) {
            // A zero keeps the history length fixed and lets a track that lost its point fade out.
            t.history.add(0, 0f);
            t.history.remove(t.history.size()-1);
        }

        // cull empty tracks
        List<TrackedPoint> emptyTracks = Stream.of(tracks).filter((t) -> {
            // In the default mode a track is culled only when all ten entries are zero, which
            // happens after ten frames without a match or at once when speedFactor is 0.
            if (lens.getCurve().trackMode == 1) {
                // Decaying weights that favour the newest sample. Keep this identical to the mode 1
                // formula below, or tracks would be culled by a different value than the one they
                // are drawn with. A lone 0.005 one frame back gives 0.0005, which is under 0.001,
                // so the track is culled.
                float v = t.history.get(0) * 0.5f + t.history.get(1) * 0.1f + t.history.get(2) * 0.01f + t.history.get(3) * 0.001f + t.history.get(4) * 0.0001f + t.history.get(5) * 0.00001f +
                        t.history.get(6) * 0.000001f;
                if (v < 0.001f)
                    return true;
                return false;
            }
            boolean hasSignal = Stream.of(t.history).filter((v) -> (v != 0.0f)).findFirst().isPresent();
            if (hasSignal)
                return false;
            return true;
        }).toList();

        tracks.removeAll(emptyTracks);

        // allocate new tracks
        ArrayList<Float> emptyHistory = new ArrayList<>();
        // Ten entries, as the default-mode weights read indices 0 to 9.
        for (int i = 0; i < 10; i++)
            emptyHistory.add(0f);

        for (RenderOffset p: newPoints) {
            // Each track gets its own copy of the zero list, so histories never share storage.
            TrackedPoint t = TrackedPoint.create(p, new ArrayList<Float>(emptyHistory));
            // A new track starts with its first z at index 0: a point with z 1 gives a
            // default-mode w of 0.1 now, and after five matched frames of 1 at an unchanged count
            // w reaches 0.1+0.13+0.18+0.24+0.4 = 1.05.
            t.history.add(0, p.z);
            t.history.remove(t.history.size() - 1);
            tracks.add(t);
        }

        // Create the final point arrays
        List<RenderOffset> result = Stream.of(tracks).flatMap((t) -> {
            RenderOffset point = t.point;
            List<Float> history = t.history;

            if (lens.getCurve().trackMode == 1) {
                // Same weights as in the culling above, and here the sum becomes both z and w. A
                // history of all ones gives about 0.611.
                float v = history.get(0) * 0.5f + history.get(1) * 0.1f + history.get(2) * 0.01f + history.get(3) * 0.001f + history.get(4) * 0.0001f + history.get(5) * 0.00001f +
                        history.get(6) * 0.000001f;
                return Stream.of(new RenderOffset[]{RenderOffset.of(point.x, point.y, v, v)});
            } else {
                // Symmetric weights that sum to 2.1, so a history of all ones gives 2.1. This
                // becomes w, the value the final sort below reads.
                float v = history.get(0) * 0.1f + history.get(1) * 0.13f + history.get(2) * 0.18f + history.get(3) * 0.24f + history.get(4) * 0.4f + history.get(5) * 0.4f +
                        history.get(6) * 0.24f + history.get(7) * 0.18f + history.get(8) * 0.13f + history.get(9) * 0.1f;

                // z is the point's stored z scaled by this frame's speedFactor, while w is the
                // smoothed history that ranks the points.
                return Stream.of(new RenderOffset[]{RenderOffset.of(point.x, point.y, point.z * speedFactor, v)});
            }
        }).toList();

        // The limit of 50 has to match MAX_POINTS_COUNT in prepareResources and the 50*4 uniform
        // array filled in draw.
        result = Stream.of(result).sortBy((p) -> -p.w).limit(50L).toList();
        return result;
    }

    private void prepareResources() {
        if (lineProgram == null) {

            // The patterns escape $ and the parentheses so each placeholder is matched literally;
            // String.valueOf writes floats with a decimal point, for example 2.0.
            String fragmentShader = lineShaderTemplate.replaceAll("\\$\\(MAX_POINTS_COUNT\\)", String.valueOf(50))
                    .replaceAll("\\$\\(pointScale\\)", String.valueOf(lens.getCurve().pointScale))
                    .replaceAll("\\$\\(lineCount\\)", String.valueOf(lens.getCurve().lineCount))
                    .replaceAll("\\$\\(lineWeight\\)", String.valueOf(lens.getCurve().lineWeight))
                    .replaceAll("\\$\\(lineSharpeness\\)", String.valueOf(lens.getCurve().lineSharpness))
                    .replaceAll("\\$\\(lineTail\\)", String.valueOf(lens.getCurve().lineTail))
                    .replaceAll("\\$\\(colorStepOn\\)", String.valueOf(lens.getCurve().colorStepOn))
                    .replaceAll("\\$\\(colorStep20\\)", String.valueOf(lens.getCurve().colorStep2[0]))
                    .replaceAll("\\$\\(colorStep21\\)", String.valueOf(lens.getCurve().colorStep2[1]))
                    .replaceAll("\\$\\(colorStep22\\)", String.valueOf(lens.getCurve().colorStep2[2]))
                    .replaceAll("\\$\\(colorStep10\\)", String.valueOf(lens.getCurve().colorStep1[0]))
                    .replaceAll("\\$\\(colorStep11\\)", String.valueOf(lens.getCurve().colorStep1[1]))
                    .replaceAll("\\$\\(colorStep12\\)", String.valueOf(lens.getCurve().colorStep1[2]))
                    .replaceAll("\\$\\(colorStep13\\)", String.valueOf(lens.getCurve().colorStep1[3]))
                    .replaceAll("\\$\\(colorStep14\\)", String.valueOf(lens.getCurve().colorStep1[4]))
                    .replaceAll("\\$\\(colorStep15\\)", String.valueOf(lens.getCurve().colorStep1[5]));

            String vertexShader = "" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "varying vec2 textureCoordinate;\n\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";

            // draw looks these attributes and uniforms up by the same names, so they must be
            // registered here.
            lineProgram = new ShaderProgram(vertexShader, fragmentShader);

            lineProgram.registerAttribute("position");
            lineProgram.registerAttribute("inputTextureCoordinate");

            lineProgram.registerUniform("inputImageTexture");
            lineProgram.registerUniform("size");
            lineProgram.registerUniform("pointType");
            lineProgram.registerUniform("pointColor");
            lineProgram.registerUniform("points");
            lineProgram.registerUniform("intensity");
        }

        if (blendProgram == null) {
            String vertexShader = "" +
                    "precision highp float;\n" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "attribute vec4 inputTextureCoordinate2;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "varying vec2 textureCoordinate2;\n\n" +
                    "void main()\n" +
                    "{\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                    "    gl_Position = position;\n" +
                    "}";

            // blendType 1 gives screen blending and any other value gives clamped addition: with
            // c1 0.6 and c2 0.5, screen gives 1 - 0.4*0.5 = 0.8 and add gives min(1.1, 1.0) = 1.0;
            // alpha is always 1.
            String fragmentShader = "" +
                    "precision mediump float;" +
                    "varying highp vec2 textureCoordinate; \n" +
                    "varying highp vec2 textureCoordinate2; \n" +
                    "uniform sampler2D inputImageTexture; \n" +
                    "uniform sampler2D inputImageTexture2; \n" +
                    "uniform lowp int blendType; \n\n" +
                    "void main() \n" +
                    "{ \n" +
                    "    vec4 c1 = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    vec4 c2 = texture2D(inputImageTexture2, textureCoordinate2);\n\n" +
                    "    if (blendType == 1) {\n" +
                    "        // screen blend\n" +
                    "        gl_FragColor = vec4(vec3(1.0) - (vec3(1.0)-c2.rgb) * (vec3(1.0)-c1.rgb), 1.0);\n" +
                    "    } else {\n" +
                    "        // add blend\n" +
                    "        gl_FragColor = vec4(min(c1.rgb + c2.rgb, 1.0), 1.0);\n" +
                    "    }\n" +
                    "}";

            blendProgram = new ShaderProgram(vertexShader, fragmentShader);

            blendProgram.registerAttribute("position");
            blendProgram.registerAttribute("inputTextureCoordinate");
            blendProgram.registerAttribute("inputTextureCoordinate2");

            blendProgram.registerUniform("inputImageTexture");
            blendProgram.registerUniform("inputImageTexture2");
            blendProgram.registerUniform("blendType");
        }

        // Follows the blend size set from the spot sampler, releasing the old target first; that
        // size also normalises the point coordinates in draw.
        if (framebuffer == null || !framebuffer.getSize().equals(lens.getBlend().getSize())) {

            if (framebuffer != null) {
                framebuffer.release();
            }
            framebuffer = new RenderTarget(lens.getBlend().getSize());
        }
    }

    /**
     * The next draw rebuilds all three objects, picking up the current curve settings at that
     * point.
     */
    @Override
    public void release() {
        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }

        if (lineProgram != null) {
            lineProgram.delete();
            lineProgram = null;
        }

        if (blendProgram != null) {
            blendProgram.delete();
            blendProgram = null;
        }
    }

    @Override
    protected boolean isEnabled() {
        // Both switches are required because the spots, line texture and framebuffer size all come
        // from the blend state.
        return lens.getBlend().isEnabled() && lens.getCurve().isEnabled();
    }

    @Override
    protected void draw(@NonNull TextureFrame inputFrame, @NonNull RenderTarget outputFramebuffer) {
        // If either program fails to build, draw returns before updateTracks, so the output target
        // is not written and the tracks do not advance that frame.
        prepareResources();
        if (!lineProgram.isValid() || !blendProgram.isValid())
            return;

        // Each call shifts every history by one, so it must run exactly once per drawn frame.
        this.points = updateTracks(lens.getBlend().getSpots());

        // first: render lines to texture (render program)
        ShaderProgram.debugLog("p1");

        // render lines to off-screen texture
        framebuffer.render(() -> {

            // Opaque black where no line is drawn leaves the input unchanged in both blends, since
            // adding 0 and screening with 0 keep c1.
            GLES20.glClearColor(0,0,0,1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // program for line rendering with different parameters
            lineProgram.use();

            int aPosition = lineProgram.getAttributeLocation("position");
            int aTextureCoord = lineProgram.getAttributeLocation("inputTextureCoordinate");
            int uInputImageTexture = lineProgram.getUniformLocation("inputImageTexture");
            int uSize = lineProgram.getUniformLocation("size");
            int uPointType = lineProgram.getUniformLocation("pointType");
            int uPointColor = lineProgram.getUniformLocation("pointColor");
            int uPoints = lineProgram.getUniformLocation("points");
            int uIntensity = lineProgram.getUniformLocation("intensity");

            // Unit 2 carries the spot texture into the line shader for this pass.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lens.getBlend().getTextureId());
            GLES20.glUniform1i(uInputImageTexture, 2);

            // Pixel size of the line target, passed so the shader can relate normalised point
            // positions to pixels.
            GLES20.glUniform2f(uSize, framebuffer.getSize().width, framebuffer.getSize().height);
            GLES20.glUniform1i(uPointType, lens.getCurve().pointType);
            GLES20.glUniform4f(uPointColor, lens.getCurve().pointColor[0], lens.getCurve().pointColor[1], lens.getCurve().pointColor[2], lens.getCurve().pointColor[3]);
            GLES20.glUniform1f(uIntensity, lens.getBlend().getIntensity());

            // calculate uniform inputs
            float uniformArray[] = new float[50*4];
            int i = 0;
            for (RenderOffset p: points) {
                // Guards the 200-float array of 50 points times four values; unused slots stay 0.
                if (i >= uniformArray.length)
                    break;

                // x becomes a 0..1 fraction and y is flipped from a top-down pixel row to the
                // bottom-up texture direction: in a 720-high target, y 180 becomes 0.75.
                float x = p.x / framebuffer.getSize().width;
                float y = 1 - (p.y / framebuffer.getSize().height);
                float z = p.z;
                float w = p.w;
                uniformArray[i++] = x;
                uniformArray[i++] = y;
                uniformArray[i++] = z;
                uniformArray[i++] = w;
            }

            // The full array of 50 entries is always uploaded, including the zeroed slots.
            GLES20.glUniform4fv(uPoints, uniformArray.length / 4, uniformArray,0);

            ((Buffer) vertexBuffer).position(0);
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(aPosition);

            ((Buffer) textureBuffer).position(0);
            GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(aTextureCoord);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDisableVertexAttribArray(aTextureCoord);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        });

        // second: blend the input frame with the line texture into the output framebuffer
        outputFramebuffer.render(() -> {

            GLES20.glClearColor(0,0,0,1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            blendProgram.use();

            int aPosition = blendProgram.getAttributeLocation("position");
            int aTextureCoord = blendProgram.getAttributeLocation("inputTextureCoordinate");
            int aTextureCoord2 = blendProgram.getAttributeLocation("inputTextureCoordinate2");
            int uInputImageTexture = blendProgram.getUniformLocation("inputImageTexture");
            int uInputImageTexture2 = blendProgram.getUniformLocation("inputImageTexture2");
            int uBlendType = blendProgram.getUniformLocation("blendType");

            // The input goes on unit 1 and the line texture on unit 2, replacing the spot texture
            // bound there in the first pass.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputFrame.textureId);
            GLES20.glUniform1i(uInputImageTexture, 1);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebuffer.getTextureId());
            GLES20.glUniform1i(uInputImageTexture2, 2);

            GLES20.glUniform1i(uBlendType, lens.getCurve().blendType);

            ((Buffer) vertexBuffer).position(0);
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(aPosition);

            ((Buffer) textureBuffer).position(0);
            GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(aTextureCoord);

            ((Buffer) textureBuffer).position(0);
            // The same texture coordinates feed both attributes, so the line texture is sampled
            // with the same mapping as the input frame.
            GLES20.glVertexAttribPointer(aTextureCoord2, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(aTextureCoord2);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDisableVertexAttribArray(aTextureCoord);
            GLES20.glDisableVertexAttribArray(aTextureCoord2);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        });


    }
}
