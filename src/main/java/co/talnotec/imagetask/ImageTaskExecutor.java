/*
 * Runs image save tasks one at a time on a single-thread pool and receives their state events, as
 * a singleton. submit builds and attaches an ImageRequest and queues its save task. A FAIL event
 * finishes the request: it interrupts the worker, removes the task if it is still queued, and
 * releases the request's bitmaps and listener. postToMain hands listener callbacks to the main
 * looper.
 */
package co.talnotec.imagetask;

import android.os.Handler;
import android.os.Looper;

import co.talnotec.rica.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageTaskExecutor {
    private final static ImageTaskExecutor instance = new ImageTaskExecutor();

    public static ImageTaskExecutor getInstance() {
        return instance;
    }

    private final ThreadPoolExecutor executor;
    private final int poolSize = 1;
    private final TimeUnit timeUnit = TimeUnit.SECONDS;
    private Handler mainHandler;

    private ImageTaskExecutor() {
        mainHandler = new Handler(Looper.getMainLooper());

        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // One core and maximum thread with an unbounded queue, so tasks run in submission order;
        // the 1-second keep-alive applies only to threads beyond the core size.
        executor = new ThreadPoolExecutor(poolSize, poolSize, 1L, timeUnit, queue);
    }

    public void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    public void submit(CaptureRequest captureRequest,
                       ImageCallbacks.Completion.CompletionCallback callback) {
        ImageRequest request = new ImageRequest();
        request.attach(this, captureRequest);
        request.setBitmap(captureRequest.getBitmap());
        // The listener is set before enqueue while outputFile is still null, so no callback fires
        // yet.
        request.setListener(callback);
        enqueue(request);
    }

    void enqueue(ImageRequest request) {
        if (request != null) {
            // A capture without a bitmap is marked finished and never queued, so no state event or
            // listener callback follows for it.
            if (request.getBitmap() == null) {
                request.setFinished(true);
            } else {
                executor.execute(request.getSaveTask());
            }
        }
    }

    void onStateChanged(ImageRequest request, SaveEvent state) {
        long taskTime = request.getTimestamp();
        Logger.log(state);

        switch (state) {
            case FILE_SAVE_STARTED:
                request.setRunning(true);
                break;
            case FILE_SAVE_SUCCESS:
            case FILE_SAVE_FAIL:
                request.setRunning(false);
                // Success leaves the request alive; only failure releases it.
                if (state == SaveEvent.FILE_SAVE_FAIL) {
                    finish(request);
                }
                break;
        }
    }

    void finish(ImageRequest request) {
        cancel(request);
        request.release();
    }

    void cancel(ImageRequest request) {
        Logger.log("IMAGE_TASK_DELETE");

        // Holding the lock keeps setWorkerThread from clearing the thread between the lookup and
        // the interrupt.
        synchronized (instance) {
            Thread worker = request.getWorkerThread();
            if (worker != null) {
                worker.interrupt();
            }
        }

        // Removes the task only if it is still waiting in the queue; a task that is already
        // running is stopped through the interrupt.
        executor.remove(request.getSaveTask());
    }
}
