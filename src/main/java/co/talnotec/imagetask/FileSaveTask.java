/*
 * Runs on the executor's worker thread and writes a request's processed bitmap into a new photo
 * file, adds EXIF data, then registers the file through MediaFiles.notifyAdded, whose callback
 * stores the result on the request and then sends FILE_SAVE_SUCCESS. Between steps it polls the
 * thread's interrupt flag so that ImageTaskExecutor.cancel can stop it. Any path that does not end
 * with notifyAdded returning true deletes the file and reports FILE_SAVE_FAIL from the finally
 * block.
 */
package co.talnotec.imagetask;

import app.util.ExifWriter;

import android.graphics.Bitmap;

import co.talnotec.rica.log.Logger;

import java.io.File;

import co.talnotec.storage.MediaFiles;

class FileSaveTask extends ImageTask {

    FileSaveTask(ImageRequest request) {
        super(request);
    }

    @Override
    protected void process() {
        // A request that already has an output file or source uri returns here, before the try, so
        // it sends no state event at all.
        if (!request.isPending()) {
            return;
        }

        CaptureRequest captureRequest = request.getCaptureRequest();
        File file = null;
        // stays null unless the file was handed to MediaFiles.notifyAdded, which returns false on failure
        Boolean completed = null;
        try {
            request.notifyState(SaveEvent.FILE_SAVE_STARTED);

            // Thread.interrupted clears the flag as it reads it; each early return still runs the
            // finally block, where file may still be null.
            if (Thread.interrupted()) {
                return;
            }
            file = MediaFiles.createPhotoFile(captureRequest.getDate());
            if (file == null) {
                return;
            }

            if (Thread.interrupted()) {
                return;
            }
            Bitmap bitmap = request.getProcessedBitmap();
            if (bitmap == null) {
                return;
            }

            if (Thread.interrupted()) {
                bitmap.recycle();
                return;
            }
            if (!MediaFiles.saveBitmap(file, bitmap)) {
                bitmap.recycle();
                return;
            }
            bitmap.recycle();

            if (Thread.interrupted()) {
                return;
            }
            ExifWriter.writeExif(file, captureRequest);

            if (Thread.interrupted()) {
                return;
            }
            if (Thread.interrupted()) {
                return;
            }
            // Effectively final copy so the lambda can capture the file.
            File finalFile = file;
            completed = MediaFiles.notifyAdded(file, uri ->
                            request.onFileSaved(finalFile, uri,
                                    () -> request.notifyState(SaveEvent.FILE_SAVE_SUCCESS))
            );
        } catch (Throwable t) {
            Logger.logError(t);
            // The finally block deletes the file and reports failure before the wrapped exception
            // leaves process().
            throw new RuntimeException(t);
        } finally {
            if (completed == null || !completed) {
                MediaFiles.deleteFile(file);
                request.notifyState(SaveEvent.FILE_SAVE_FAIL);
            }
        }
    }


}
