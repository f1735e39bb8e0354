/*
 * Runs a task's process() while recording the current thread on its request, so that cancel can
 * interrupt it.
 */
package co.talnotec.imagetask;

abstract class ImageTask implements Runnable {
    protected final ImageRequest request;

    ImageTask(ImageRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        long time = System.currentTimeMillis();

        request.setWorkerThread(Thread.currentThread());
        process();
        request.setWorkerThread(null);
        // Clears any leftover interrupt so it does not carry over to the pool thread's next task.
        Thread.interrupted();

        long elapsed = System.currentTimeMillis() - time;
    }

    protected abstract void process();
}
