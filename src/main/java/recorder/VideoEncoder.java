/*
 * Runs one recording at a time on a dedicated looper thread, driven by handler messages. start
 * spawns that thread, waits until its handler exists, then posts the config. From then on,
 * starting, draining and finishing all run as messages on that thread. A recording builds a muxer,
 * then a video encoder whose input surface goes to the SurfaceListener, and, for configs that are
 * not enabled, an audio encoder. The formats and packets of each encoder are subscribed into the
 * muxer. stop signals end of input and drains. When the muxer reports it is finished, everything
 * is released and RECORD_FINISHED quits the looper and notifies the FinishListener.
 */
package recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import codec.BaseEncoder;
import app.media.encoder.EncoderFactory;
import app.media.format.EncoderConfig;
import app.media.muxer.Muxer;
import app.media.muxer.QueueingMuxer;
import app.media.muxer.ReversingMuxer;
import app.util.ObjectUtils;

import com.annimon.stream.Optional;

import java.io.IOException;
import java.lang.ref.WeakReference;

import rx.subjects.PublishSubject;

public class VideoEncoder implements Runnable {
    private static VideoEncoder instance;

    private RecorderHandler handler;
    private boolean recording = false;
    /**
     * Guards the started, prepared and handler handshake between the caller of start and the
     * recorder thread.
     */
    private final Object lock = new Object();
    private long timeLimit = 0;
    private long startTimeMs;
    private long stopTimeMs;
    private final EncoderFactory encoderFactory = new EncoderFactory();
    private BaseEncoder videoEncoder;
    private BaseEncoder audioEncoder;
    private final PublishSubject<Boolean> errorSubject = PublishSubject.create();
    private SurfaceListener surfaceListener;
    private EncoderConfig config;
    private boolean started, prepared;
    private Muxer muxer;
    private FinishListener finishListener;
    private long presentationTimeNs;

    public static VideoEncoder getInstance() {
        if (instance == null)
            synchronized (VideoEncoder.class) {
                if (instance == null) {
                    instance = new VideoEncoder();
                }
            }

        return instance;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void start(EncoderConfig config) {
        synchronized (lock) {
            // While a recorder thread is running, a second start returns here and its config is
            // never delivered.
            if (started) {
                return;
            }

            started = true;
            // The new thread runs run() below.
            new Thread(this, VideoEncoder.class.getSimpleName()).start();

            // wait until the recorder thread has created its handler
            while (!prepared) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // Posted outside the lock, so startRecording runs on the recorder thread, not the
        // caller's.
        handler.sendMessage(handler.obtainMessage(RecorderHandler.START_RECORDING, config));

    }

    /**
     * Needs start first, because handler is null until the recorder thread has prepared its
     * looper.
     */
    public void stop() {
        handler.sendMessage(handler.obtainMessage(RecorderHandler.FINISH_RECORDING));
    }

    public void signalEndOfInput() {
        // SIGNAL_EOS is handled by drainEncoders, so this only drains pending output. It does not
        // end the input.
        handler.sendMessage(handler.obtainMessage(RecorderHandler.SIGNAL_EOS));
    }

    public boolean isRecording() {
        return recording;
    }

    public EncoderConfig getConfig() {
        return config;
    }

    /** 0 until the recorder thread has taken the config. */
    public long getFrameIntervalMillis() {
        // Uses integer division, so 30 fps gives 1000 / 30 = 33 ms.
        return config == null ? 0 : 1000 / config.getFrameRate();
    }

    public void setPresentationTime(long presentationTimeNs) {
        this.presentationTimeNs = presentationTimeNs;
    }

    @Override
    public void run() {
        // The looper must be prepared on this thread before a handler can be bound to it.
        Looper.prepare();
        Looper looper = Looper.myLooper();

        synchronized (lock) {
            handler = RecorderHandler.create(looper, this);
            prepared = true;
            // Wakes start, which is blocked in lock.wait until prepared is true.
            lock.notify();
        }

        // Blocks until RECORD_FINISHED quits this looper. The state is then reset so a later
        // start can spawn a new thread.
        Looper.loop();

        // Runs after the looper quits, leaving the instance ready for a fresh start.
        synchronized (lock) {
            started = false;
            prepared = false;
            handler = null;
        }

    }

    private void startRecording(EncoderConfig config) {
        startTimeMs = System.currentTimeMillis();
        this.config = config;
        // The muxer is created first because the encoder subscriptions capture the current muxer
        // and test the muxer field in takeWhile.
        startMuxer(config);
        startVideoEncoder(config);
        startAudioEncoder(config);
        recording = true;
    }

    /**
     * Enabled configs get a ReversingMuxer, otherwise a QueueingMuxer. On IOException the muxer
     * field stays null, and finishRecording ends the recording without output.
     */
    private void startMuxer(EncoderConfig config) {
        try {
            muxer = config.isEnabled() ?
                    new ReversingMuxer(config.getOutputFile()) : new QueueingMuxer(config.getOutputFile());
            // take(1) makes only the first finished signal release resources and post
            // RECORD_FINISHED.
            muxer.getFinishedSignal()
                    .take(1)
                    .subscribe(aVoid -> {
                        Log.i("TAG", "record finished!");
                        releaseResources();
                        handler.sendMessage(handler.obtainMessage(RecorderHandler.RECORD_FINISHED));
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startVideoEncoder(EncoderConfig config) {
        try {
            int width = config.getWidth();
            int height = config.getHeight();
            int frameRate = config.getFrameRate();
            int bitrate = config.getBitrate();
            int iFrameInterval = config.getIFrameInterval();

            // Enabled configs use the encoder built from size alone. Otherwise frame rate, bitrate
            // and I-frame interval are passed too.
            videoEncoder = config.isEnabled() ?
                    encoderFactory.createGifEncoder(width, height) :
                    encoderFactory.createVideoEncoder(width, height, frameRate, bitrate, iFrameInterval);
        } catch (IOException e) {
            errorSubject.onNext(true);
            e.printStackTrace();
            // Without this encoder the muxer cannot finish, so it is dropped as a failed muxer is.
            Optional.ofNullable(muxer).ifPresent(Muxer::stop);
            muxer = null;
            return;
        }

        // The muxer given to the sink is the one captured here. takeWhile ends the stream on the
        // first emission after the field becomes null, and null formats are filtered out.
        videoEncoder.getFormats()
                .takeWhile(format -> muxer != null)
                .filter(ObjectUtils::isNotNull)
                .subscribe(FormatSink.create(muxer));

        videoEncoder.getPackets()
                .takeWhile(packet -> muxer != null)
                .filter(ObjectUtils::isNotNull)
                .subscribe(PacketOutput.create(muxer));

        // The surface is handed over before start, which MediaCodec requires for
        // createInputSurface.
        if (surfaceListener != null) {
            surfaceListener.onSurfaceReady(videoEncoder.getInputSurface());
        }

        videoEncoder.start();
    }

    private void startAudioEncoder(EncoderConfig config) {
        // Only configs that are not enabled record audio, so audioEncoder stays null otherwise.
        if (!config.isEnabled()) {
            try {
                audioEncoder = encoderFactory.createAudioEncoder();
            } catch (IOException e) {
                errorSubject.onNext(true);
                Optional.ofNullable(muxer).ifPresent(Muxer::stop);
                muxer = null;
                return;
            }

            audioEncoder.getFormats()
                    .takeWhile(format -> muxer != null)
                    .filter(ObjectUtils::isNotNull)
                    .subscribe(FormatOutput.create(muxer));

            audioEncoder.getPackets()
                    .takeWhile(packet -> muxer != null)
                    .filter(ObjectUtils::isNotNull)
                    .subscribe(PacketSink.create(muxer));

            audioEncoder.start();
        }
    }

    private void finishRecording() {
        stopTimeMs = System.currentTimeMillis();
        if (muxer == null) {
            // A start step failed, so nothing can be finished: the output is removed, and the
            // finish is reported after the encoders are released.
            releaseResources();
            config.getOutputFile().delete();
            handler.sendMessage(handler.obtainMessage(RecorderHandler.RECORD_FINISHED));
        }
        // After the releaseResources above, both encoder fields are null, so these steps and the
        // drain do nothing.
        Optional.ofNullable(videoEncoder).ifPresent(BaseEncoder::signalEndOfInputStream);
        Optional.ofNullable(audioEncoder).ifPresent(BaseEncoder::signalEndOfInputStream);
        // With end of input requested, each drainOutput call blocks this thread until its
        // end-of-stream buffer arrives.
        drainEncoders();
        recording = false;
    }

    private void drainEncoders() {
        if (muxer == null) return;

        // Tracks the muxer already reports as done are skipped. Async encoders return from
        // drainOutput at once.
        if (!muxer.isVideoDone()) {
            Optional.ofNullable(videoEncoder).ifPresent(BaseEncoder::drainOutput);
        }
        if (!muxer.isAudioDone()) {
            Optional.ofNullable(audioEncoder).ifPresent(BaseEncoder::drainOutput);
        }
    }

    /**
     * The encoders are stopped before the muxer. Nulling the muxer field also ends the takeWhile
     * subscriptions on their next emission.
     */
    private void releaseResources() {
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer = null;
        }
    }

    static class RecorderHandler extends Handler {
        public static final int START_RECORDING = 1;
        public static final int FINISH_RECORDING = 2;
        public static final int SIGNAL_EOS = 3;
        public static final int RECORD_FINISHED = 5;

        /**
         * Held weakly. If the owner has been collected, messages are dropped.
         */
        private final WeakReference<VideoEncoder> owner;

        public static RecorderHandler create(Looper looper, VideoEncoder owner) {
            return new RecorderHandler(looper, owner);
        }

        protected RecorderHandler(Looper looper, VideoEncoder owner) {
            super(looper);
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            VideoEncoder owner = this.owner.get();

            if (owner == null)
                return;

            switch (what) {
                case START_RECORDING:
                    owner.startRecording((EncoderConfig) obj);
                    break;
                case FINISH_RECORDING:
                    owner.finishRecording();
                    break;
                case SIGNAL_EOS:
                    owner.drainEncoders();
                    break;
                case RECORD_FINISHED:
                    // The looper is compared with the main looper by its string form. Only a
                    // non-main looper is quit, which lets run() return from Looper.loop.
                    if (!TextUtils.equals(getLooper().toString(), Looper.getMainLooper().toString())) {
                        getLooper().quit();
                    }

                    owner.finishListener.onFinished();
                    break;
                default:
                    // Any what value not listed above is rejected.
                    throw new IllegalArgumentException("Event@" + what + " is not defined.");
            }
        }
    }

    /**
     * Called on the recorder thread during startRecording, before the video encoder starts.
     */
    public interface SurfaceListener {
        void onSurfaceReady(Surface surface);
    }

    /**
     * Called on the recorder thread while RECORD_FINISHED is handled, after resources have been
     * released.
     */
    public interface FinishListener {
        void onFinished();
    }
}
