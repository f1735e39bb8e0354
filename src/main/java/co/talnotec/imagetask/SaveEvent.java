/*
 * Save lifecycle events that FileSaveTask sends to ImageTaskExecutor.onStateChanged.
 */
package co.talnotec.imagetask;

public enum SaveEvent {
    FILE_SAVE_STARTED,
    FILE_SAVE_SUCCESS,
    FILE_SAVE_FAIL
}
