/*
 * Records 44.1 kHz mono 16-bit PCM from the microphone and pushes it into an AAC encoder whose
 * input buffers arrive one at a time through feedInputBuffer. start() starts the codec, records
 * the time base and begins recording. Each feedInputBuffer call then fills one free codec buffer
 * and queues it with a timestamp relative to that base. signalEndOfStream() only sets a flag, so
 * the end-of-stream marker rides on the next buffer fed.
 */
package app.media.encoder;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.view.Surface;

import codec.BaseEncoder;
import media.InputBuffer;
import app.media.format.DefaultAudioFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(LOLLIPOP)
public class AudioEncoder extends BaseEncoder {

  private long startTimeNanos;
  private AudioRecord recorder;
  private boolean endOfStream = false;

  public AudioEncoder() throws IOException {
    // The callback (set before configure) holds this encoder weakly, so it does not keep it alive.
    super(MediaCodec.createEncoderByType("audio/mp4a-latm"), new DefaultAudioFormat(), true);
    initRecorder();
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
    // Taken after super.start() and before recording begins; feedInputBuffer subtracts it from
    // each read time.
    startTimeNanos = System.nanoTime();
    recorder.startRecording();
  }

  @Override public void release() {
    super.release();
    if (recorder != null) {
      // Recording is stopped before the recorder is released, and the null check makes a second
      // release a no-op for the recorder.
      recorder.stop();
      recorder.release();
      recorder = null;
    }
  }

  @Override public void feedInputBuffer(InputBuffer inputBuffer) {
    super.feedInputBuffer(inputBuffer);
    final ByteBuffer buffer = inputBuffer.getBuffer();
    final int inputBufferIndex = inputBuffer.getIndex();
    long nanoTime = System.nanoTime();
    // 2048 bytes is 1024 mono 16-bit samples, about 23 ms of audio at 44100 Hz.
    int bytesRead = recorder.read(buffer, 2048);
    // Presentation time is relative to the recording start, in microseconds
    long presentationTimeNs = nanoTime - (bytesRead / 44100 / 1000000000) - startTimeNanos;
    long presentationTimeUs = presentationTimeNs / 1000l;
    getCodec().queueInputBuffer(inputBufferIndex, 0, bytesRead, presentationTimeUs, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
  }

  @Override public void onEndOfStream() {

  }

  @Override public void signalEndOfStream() {
    endOfStream = true;
  }

  @Override public Surface getInputSurface() {
    return null;
  }
}
