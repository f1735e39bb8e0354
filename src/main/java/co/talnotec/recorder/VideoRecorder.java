/*
 * Records the camera renderer's filtered frames to a video file. start installs a frame callback
 * on the renderer. While recording, that callback starts the encoder once, then draws a frame into
 * the encoder's input surface at most once per encoder frame interval. stop clears the flag; the
 * next frame then stops the encoder and removes the callback, and the encoder's finish listener
 * releases the surface and reports the file. state guards the encoder against being restarted or
 * stopped twice.
 */
package co.talnotec.recorder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Pair;
import android.view.Surface;

import recorder.VideoEncoder;
import app.media.format.EncoderConfig;

import co.talnotec.imagetask.CaptureRequest;
import co.talnotec.render.camera.CameraRenderer;
import co.talnotec.encoding.DeviceInfo;
import co.talnotec.rica.log.Logger;
import co.talnotec.render.filter.Drawable;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.storage.MediaFiles;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoRecorder {

    /**
     * Each use calls get() without a null check, so the renderer has to stay alive while
     * recording.
     */
    private final WeakReference<CameraRenderer> sourceRef;
    private VideoEncoder encoder;
    private EglHelper eglHelper;
    public RecorderListener listener;
    private Surface inputSurface;

    private boolean recording = false;
    /**
     * 0 means idle and 1 means the encoder has started; only startRecording and stopRecording
     * change it.
     */
    private int state = 0;

    private long startTimeMillis = 0;
    /**
     * Time of the last frame sent to the encoder, used to throttle drawing to the encoder's frame
     * interval.
     */
    private long lastFrameTimeMillis = 0;

    public VideoRecorder(CameraRenderer source) {
        sourceRef = new WeakReference<>(source);

        // The encoder is obtained only on API 18 and up; below that the frame callback does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            encoder = VideoEncoder.getInstance();
        }
    }

    public void submitPresentationTime(long presentationTimeNs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            encoder.setPresentationTime(presentationTimeNs);
        }
    }

    public void start(CaptureRequest request) {
        recording = true;
        // The renderer calls this for every frame and reads recording each time, so stop takes
        // effect on the next frame, not at once.
        sourceRef.get().setFrameCallback((filter, inFrame) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (recording) {
                    startRecording(request);
                    long timeMillis = DeviceInfo.getCurrentTimeMillis();
                    // lastFrameTimeMillis starts at 0, so the first frame is drawn. After that a
                    // frame is drawn only once more than one interval has passed: with a 33 ms
                    // interval and the last frame at 1000, a frame at 1033 is skipped and one at
                    // 1034 is drawn.
                    if (lastFrameTimeMillis + encoder.getFrameIntervalMillis() < timeMillis) {
                        lastFrameTimeMillis = timeMillis;
                        drawOffscreen(filter, inFrame);
                        if (listener != null) {
                            // Progress is reported once per drawn frame, not once per received
                            // frame.
                            listener.onProgress(this, timeMillis - startTimeMillis);
                        }
                    }
                } else {
                    stopRecording();
                }
            }
        });
    }

    public void stop() {
        recording = false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startRecording(CaptureRequest request) {

        // Only state 0 starts the encoder, so after the first frame the per-frame call does
        // nothing.
        switch (state) {
            case 0:
                // The encoder hands over its input Surface through this listener; the EGL helper
                // is built only then, and drawOffscreen skips frames until it exists.
                encoder.setSurfaceListener((surface) -> {
                    inputSurface = surface;
                    setupEglHelper();
                });
                encoder.setFinishListener(() -> {

                    // Neither exists when the video encoder could not be created.
                    if (inputSurface != null) {
                        inputSurface.release();
                        inputSurface = null;
                    }
                    if (eglHelper != null) {
                        eglHelper.destroySurface();
                        eglHelper = null;
                    }

                    // The request is read back from the same "takingStatus" extra used when the
                    // config is built, so onFinish receives the request that was passed to start.
                    CaptureRequest configRequest = (CaptureRequest) encoder.getConfig().getExtra("takingStatus");
                    File videoFile = encoder.getConfig().getOutputFile();
                    if (listener != null) listener.onFinish(this, videoFile, configRequest);
                });

                // The encode size comes from the current renderer frame size; setupEglHelper
                // recomputes it the same way.
                Pair<Integer, Integer> encodeSize = computeEncodeSize();
                EncoderConfig config = new EncoderConfig.ConfigBuilder()
                        .setWidth(encodeSize.first)
                        .setHeight(encodeSize.second)
                        .setOutputFile(MediaFiles.createTempVideoFile())
                        .putExtra("takingStatus", request)
                        .build();

                encoder.start(config);

                // drawOffscreen treats a startTimeMillis of 0 as not started and uses presentation
                // time 0.
                startTimeMillis = System.currentTimeMillis();
                state = 1;

                if (listener != null) listener.onStart(this);

                break;
            default:
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopRecording() {

        switch (state) {
            case 1:

                // Removing the callback means stopRecording runs once per recording, and resetting
                // state to 0 lets a later start begin a new file.
                sourceRef.get().setFrameCallback(null);
                encoder.stop();
                state = 0;

                break;
            default:
        }
    }

    private void setupEglHelper() {

        if (eglHelper == null) {
            int frameWidth = sourceRef.get().getFrameSize().width;
            int frameHeight = sourceRef.get().getFrameSize().height;

            Pair<Integer, Integer> encodeSize = computeEncodeSize();
            eglHelper = new EglHelper(
                    sourceRef.get().getRenderQueue(),
                    inputSurface,
                    frameWidth,
                    frameHeight,
                    encodeSize.first,
                    encodeSize.second
            );
        }
    }

    private Pair<Integer, Integer> computeEncodeSize() {
        int frameWidth = sourceRef.get().getFrameSize().width;
        int frameHeight = sourceRef.get().getFrameSize().height;
        // ratio is the long side over the short side. For 1920x1080 it is about 1.778,
        // pickResolution gives 1280, and the height is round(1280 / 1.778) = 720. Both sides are
        // already multiples of 16, so the result is 1280x720; 1080x1920 gives 720x1280.
        float ratio = Math.max((float) frameWidth / (float) frameHeight,
                (float) frameHeight / (float) frameWidth);

        int width = 0, height = 0;

        if (frameWidth == frameHeight) {
            width = pickResolution(1f);
            height = pickResolution(1f);
        } else if (frameWidth > frameHeight) {
            width = pickResolution(ratio);
            height = Math.round(width / ratio);
        } else {
            height = pickResolution(ratio);
            width = Math.round(height / ratio);
        }

        Logger.logError(" frameWidth : %s, frameHeight : %s", frameWidth, frameHeight);
        // round both sides up to a multiple of 16
        int rWidth = width % 16;
        int rHeight = height % 16;
        width = width + (rWidth == 0 ? 0 : 16 - rWidth);
        height = height + (rHeight == 0 ? 0 : 16 - rHeight);
        Logger.logError("result - W : %s, H : %s", width, height);
        return Pair.create(width, height);
    }

    private int pickResolution(float ratio) {
        // The thresholds are checked from the widest ratio down: 2.0 gives 1440, 1.78 gives 1280,
        // 1.33 gives 1080 and 1.0 gives 960.
        return (ratio >= 1.95f) ? 1440 : (ratio >= 1.7f) ? 1280 : (ratio >= 1.3f) ? 1080 : 960;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void drawOffscreen(Drawable filter, TextureFrame inFrame) {

        // Frames are skipped until the helper exists and the encoder reports that it is recording.
        if (eglHelper == null) return;
        if (encoder == null) return;
        if (!encoder.isRecording()) return;

        // The renderer's current display, surfaces and context are saved so they can be restored
        // after drawing into the encoder surface.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface writeSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();

        long elapsedMillis = System.currentTimeMillis() - startTimeMillis;

        // Presentation time is 0 before startTimeMillis is set, when the clock went backwards, or
        // when elapsed exceeds 10^12 ms. Otherwise milliseconds are converted to nanoseconds: 40
        // ms gives 40,000,000.
        if (startTimeMillis == 0 || elapsedMillis < 0) {
            eglHelper.setPresentationTime(0);
        } else {
            if (elapsedMillis > 1000000000000L) {
                eglHelper.setPresentationTime(0);
            } else {
                eglHelper.setPresentationTime(elapsedMillis * 1000 * 1000);
            }
        }

        Logger.logError("drawOffScreen timeStamp=" + (elapsedMillis * 1000));

        // readSurface is the renderer's current read surface; makeCurrent uses it only on the
        // legacy path.
        eglHelper.makeCurrent(readSurface);
        eglHelper.draw(filter, inFrame);
        eglHelper.swapBuffers();
        // Restores the renderer's own binding so its drawing continues on its own surfaces.
        EGL14.eglMakeCurrent(display, writeSurface, readSurface, context);
        VideoEncoder.getInstance().signalEndOfInput();
    }
}
