package co.talnotec.render.camera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

/**
 * The GL thread with one EGL display and ES2 context. Jobs run in order on that thread with the
 * context current on the TextureView's window surface once it exists, on a 1x1 pbuffer before.
 */
public class RenderQueue {

    public interface ReadyCallback {
        void onReady();
    }

    private final Handler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final EGLDisplay display;
    private final EGLConfig config;
    private final EGLContext context;
    private final EGLSurface pbuffer;
    /** The window surface; touched only on the GL thread. */
    private EGLSurface surface;
    private boolean ready;
    private ReadyCallback readyCallback;

    public RenderQueue() {
        HandlerThread thread = new HandlerThread("RenderQueue");
        thread.start();
        handler = new Handler(thread.getLooper());

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] v = new int[2];
        EGL14.eglInitialize(display, v, 0, v, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[]{
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE}, 0, configs, 0, 1, v, 0);
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        pbuffer = EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
    }

    public EGLDisplay getEglDisplay() {
        return display;
    }

    public EGLContext getEglContext() {
        return context;
    }

    /** Makes a window surface on the view's SurfaceTexture, now if it is available, else when it is. */
    public void attach(TextureView view) {
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                createSurface(st);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // Waits, so the EGL surface is gone before the view releases the SurfaceTexture.
                runSync(() -> {
                    EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context);
                    EGL14.eglDestroySurface(display, surface);
                    surface = null;
                });
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
        if (view.isAvailable()) {
            createSurface(view.getSurfaceTexture());
        }
    }

    private void createSurface(SurfaceTexture st) {
        post(() -> {
            surface = EGL14.eglCreateWindowSurface(display, config, st, new int[]{EGL14.EGL_NONE}, 0);
            makeCurrent();
            ReadyCallback callback;
            synchronized (this) {
                ready = true;
                callback = readyCallback;
                readyCallback = null;
            }
            if (callback != null) mainHandler.post(callback::onReady);
        });
    }

    /** Runs once, on the main thread: now when the queue is already ready, else when it becomes so. */
    public void setOnReadyCallback(ReadyCallback callback) {
        synchronized (this) {
            if (!ready) {
                readyCallback = callback;
                return;
            }
        }
        callback.onReady();
    }

    public void post(Runnable job) {
        handler.post(job);
    }

    /** Runs the job on the GL thread and waits for it. */
    public void runSync(Runnable job) {
        if (Looper.myLooper() == handler.getLooper()) {
            job.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                job.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** GL thread only: the context current on the window surface, or on the pbuffer before it exists. */
    void makeCurrent() {
        EGLSurface s = surface != null ? surface : pbuffer;
        EGL14.eglMakeCurrent(display, s, s, context);
    }

    /** GL thread only: shows the drawn frame in the view. */
    void swapBuffers() {
        if (surface != null) EGL14.eglSwapBuffers(display, surface);
    }
}
