/*
 * Defines the callback that reports a finished image request and whether its file was saved.
 */
package co.talnotec.imagetask;

public class ImageCallbacks {
    public static class Completion {
        public interface CompletionCallback {
            void onCompleted(ImageRequest request, boolean success);
        }
    }
}
