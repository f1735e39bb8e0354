/*
 * Holds per-capture state shared by the caller, FileSaveTask and ImageTaskExecutor: the capture
 * bitmap, the saved file and uri, and the completion listener. attach must run first, because
 * notifyState and the worker-thread lock both use the executor it sets. The save task takes the
 * processed bitmap, calls onFileSaved, and reports progress through notifyState. Listener
 * callbacks run on the main thread, either directly or posted through the executor.
 */
package co.talnotec.imagetask;

import app.display.Orientation;

import app.util.BitmapScaler;
import app.util.MatrixUtils;

import android.graphics.Bitmap;
import android.net.Uri;

import co.talnotec.rica.analytics.Analytics;
import co.talnotec.thread.ThreadUtils;

import com.annimon.stream.Optional;

import java.io.File;

public class ImageRequest {
    /**
     * Static, so the most recent attach sets the executor for every request; it also serves as the
     * lock for workerThread.
     */
    private static ImageTaskExecutor executor;

    private final FileSaveTask saveTask;
    private boolean running;
    private boolean finished;
    private CaptureRequest captureRequest;
    private File outputFile;
    private Uri outputUri;
    private Bitmap bitmap;
    private Bitmap sourceBitmap;
    private Uri sourceUri;
    private ImageCallbacks.Completion.CompletionCallback listener;
    private Thread workerThread;

    public ImageRequest() {
        this.saveTask = new FileSaveTask(this);
    }

    public void attach(ImageTaskExecutor executor, CaptureRequest captureRequest) {
        ImageRequest.executor = executor;
        this.captureRequest = captureRequest;
    }

    public void setListener(ImageCallbacks.Completion.CompletionCallback callback) {
        if (this.listener != callback) {
            this.listener = callback;
            // Notifies right away only if a file was already saved; otherwise the save reports it.
            if (outputFile != null) {
                notifyListener(null);
            }
        }
    }

    private void notifyListener(final Runnable completion) {
        if (listener == null) {
            return;
        }
        // Rechecks listener because release may clear it before a posted runnable runs; success is
        // true exactly when outputFile has been set.
        final Runnable r = () -> {
            if (listener != null) {
                boolean success = outputFile != null;
                listener.onCompleted(this, success);
                if (completion != null) {
                    completion.run();
                }
            }
        };
        if (ThreadUtils.isMainThread()) {
            r.run();
        } else {
            // Posting needs attach to have run first, because executor starts out null.
            executor.postToMain(r);
        }
    }

    public CaptureRequest getCaptureRequest() {
        return captureRequest;
    }

    Thread getWorkerThread() {
        // When the request was attached through submit, this is the singleton that cancel also
        // locks, so looking up the thread to interrupt and clearing it cannot interleave.
        synchronized (executor) {
            return workerThread;
        }
    }

    void setWorkerThread(Thread t) {
        synchronized (executor) {
            workerThread = t;
        }
    }

    public long getTimestamp() {
        return captureRequest.getTimeMillis();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    FileSaveTask getSaveTask() {
        return saveTask;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isPending() {
        // Pending means nothing has been saved yet and there is no source uri; FileSaveTask does
        // nothing for a request that is not pending.
        return outputFile == null && sourceUri == null;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * The fields are set before notifyListener so the listener sees success as true, and the
     * completion runnable, which FileSaveTask uses to send FILE_SAVE_SUCCESS, runs after the
     * listener.
     */
    void onFileSaved(File file, Uri uri, Runnable completion) {
        reportCaptureSaved();
        outputFile = file;
        outputUri = uri;
        notifyListener(completion);
    }

    void reportCaptureSaved() {
        Analytics.LensHelper.onCaptureSaved(getCaptureRequest());
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    void notifyState(SaveEvent state) {
        executor.onStateChanged(this, state);
    }

    private Bitmap getCurrentBitmap() {
        return bitmap;
    }

    Bitmap getProcessedBitmap() {
        Bitmap bitmap = getCurrentBitmap();
        Bitmap ret = applyFilter(bitmap);

        // The input is recycled only if the filter returned a different bitmap and the input is
        // not the stored field; because getCurrentBitmap returns the field itself, the stored
        // bitmap is left for the caller to manage.
        if (bitmap != ret && bitmap != this.bitmap) {
            bitmap.recycle();
        }

        return ret;
    }

    Bitmap applyFilter(Bitmap bitmap) {
        // Passes the bitmap through BitmapScaler with a rotation matrix built for
        // Orientation.NONE; getProcessedBitmap compares the result with the input to tell whether
        // a new bitmap was created.
        return BitmapScaler.transform(bitmap, MatrixUtils.createRotationMatrix(Orientation.NONE));
    }

    void release() {
        // Only sourceBitmap is recycled, while bitmap is just dropped; clearing listener stops any
        // callback that was already posted from reaching it.
        Optional.ofNullable(sourceBitmap).ifPresent(Bitmap::recycle);

        sourceBitmap = null;
        bitmap = null;
        listener = null;
    }
}
