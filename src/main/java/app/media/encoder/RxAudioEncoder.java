/*
 * Records 44.1 kHz mono 16-bit PCM and feeds it to an AAC encoder by polling, for platforms below
 * Lollipop. After start(), a 10 ms interval emits false into startSignal. The constructor's
 * subscription moves each tick onto a single-thread executor, where sendAudioToEncoder dequeues an
 * input buffer, reads up to 2048 bytes and queues them with a timestamp relative to
 * startTimeNanos. signalEndOfStream() fires stopSignal, which ends both the tick stream and that
 * subscription, and its completion makes one last call that carries the end-of-stream flag.
 */
package app.media.encoder;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import codec.BaseEncoder;
import app.media.format.DefaultAudioFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

@TargetApi(JELLY_BEAN_MR2)
public class RxAudioEncoder extends BaseEncoder {

  /**
   * A single worker thread, so calls to sendAudioToEncoder never overlap and the codec input and
   * the recorder are touched from one thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Scheduler scheduler = Schedulers.from(executor);
  private final PublishSubject<Boolean> startSignal = PublishSubject.create();
  private final PublishSubject<Boolean> stopSignal = PublishSubject.create();
  private long startTimeNanos;
  private AudioRecord recorder;

  public RxAudioEncoder() throws IOException {
    super(MediaCodec.createEncoderByType("audio/mp4a-latm"), new DefaultAudioFormat());
    // Audio is pushed to the encoder on the single-thread executor; the final call passes the end-of-stream flag
    startStream().takeUntil(stopSignal).observeOn(scheduler).doOnCompleted(() -> sendAudioToEncoder(true)).subscribe(withEndOfStreamSignal -> sendAudioToEncoder(withEndOfStreamSignal));
    initRecorder();
  }

  private Observable<Boolean> startStream() {
    // serialize() lets emissions come from several threads; ticks that arrive while the executor
    // is behind are dropped rather than queued.
    return startSignal.serialize().onBackpressureDrop();
  }

  private void initRecorder() {
    final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    final int MIN_BUFFER_SIZE = 49152;
    // Larger minimum sizes are rounded up to a multiple of 2048 and doubled
    final int BUFF_SIZE = bufferSize > MIN_BUFFER_SIZE ? (bufferSize / 2048 + 1) * 2048 * 2 : MIN_BUFFER_SIZE;

    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFF_SIZE);
  }

  @Override public void start() {
    super.start();
    startTimeNanos = System.nanoTime();
    recorder.startRecording();
    // Ticks start only after recording has begun, and takeUntil stops them when stopSignal fires.
    Observable.interval(10L, TimeUnit.MILLISECONDS).takeUntil(stopSignal).map(tick -> false).subscribe(startSignal);
  }

  /**
   * Waits up to 10 ms for a free input buffer. If none is free, this tick reads no audio. The
   * end-of-stream call waits until a buffer is free, so the flag always reaches the codec.
   */
  private void sendAudioToEncoder(boolean withEndOfStreamSignal) {
    Log.i("TAG", "sendAudioToEncoder is called");
    Log.i("TAG", "sendAudioToEncoder withEndOfStreamSignal=" + withEndOfStreamSignal);
    final ByteBuffer[] buffers = getCodec().getInputBuffers();
    final int inputBufferIndex = getCodec().dequeueInputBuffer(withEndOfStreamSignal ? -1L : 10000L);

    Log.i("TAG", "sendAudioToEncoder inputBufferIndex=" + inputBufferIndex);
    if (inputBufferIndex >= 0) {
      final ByteBuffer buffer = buffers[inputBufferIndex];
      buffer.clear();
      long nanoTime = System.nanoTime();
      int bytesRead = recorder.read(buffer, 2048);
      // Presentation time is relative to the recording start, in microseconds
      long presentationTimeNs = nanoTime - (bytesRead / 44100 / 1000000000) - startTimeNanos;
      long presentationTimeUs = presentationTimeNs / 1000l;
      getCodec().queueInputBuffer(inputBufferIndex, 0, bytesRead, presentationTimeUs, withEndOfStreamSignal ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
      // Recording stops only after the final buffer is queued, so release() then only frees the
      // recorder.
      if (withEndOfStreamSignal) recorder.stop();
    }
  }

  @Override public void signalEndOfStream() {
    stopSignal.onNext(true);
    startSignal.onNext(true);
    super.signalEndOfStream();
  }

  @Override public void release() {
    super.release();
    if (recorder != null) {
      recorder.release();
      recorder = null;
      // Runs only on the first release, because recorder is set to null just above.
      executor.shutdown();
    }
  }

  @Override public Surface getInputSurface() {
    return null;
  }
}
