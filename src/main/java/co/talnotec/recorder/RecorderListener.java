/*
 * Callbacks from VideoRecorder: onStart when the encoder starts, onProgress with elapsed
 * milliseconds for each drawn frame, and onFinish with the output file and the CaptureRequest that
 * was given to start.
 */
package co.talnotec.recorder;

import co.talnotec.imagetask.CaptureRequest;

import java.io.File;

public interface RecorderListener {
  public void onStart(VideoRecorder recorder);
  public void onProgress(VideoRecorder recorder, long time);
  public void onFinish(VideoRecorder recorder, File videoFile, CaptureRequest request);
}
