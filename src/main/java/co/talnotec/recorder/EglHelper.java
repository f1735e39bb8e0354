/*
 * Wraps an EGL window surface around the encoder's input Surface and shares the display and
 * context owned by the RenderQueue. A caller makes it current, sets a presentation time, draws one
 * filtered frame and swaps, then restores its own EGL state. destroySurface releases only the
 * window surface. The config choice and which surface is bound for reading both depend on
 * DeviceInfo checks.
 */
package co.talnotec.recorder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import co.talnotec.render.camera.RenderQueue;
import co.talnotec.encoding.DeviceInfo;
import co.talnotec.render.filter.Drawable;
import co.talnotec.gfx.gl.TextureFrame;
import co.talnotec.rica.log.Logger;

public class EglHelper {

  private EGLConfig config;
  private EGLDisplay display;
  private EGLContext context;
  private EGLSurface surface;
  private int surfaceWidth;
  private int surfaceHeight;
  private int frameWidth;
  private int frameHeight;
  private EGLConfig[] configs;

  /**
   * The sizes are stored for draw: it draws in a frameWidth x frameHeight viewport, then sets the
   * viewport to surfaceWidth x surfaceHeight.
   */
  public EglHelper(
      RenderQueue queue,
      Surface surface,
      int surfaceWidth,
      int surfaceHeight,
      int frameWidth,
      int frameHeight) {

    this.surfaceWidth = surfaceWidth;
    this.surfaceHeight = surfaceHeight;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;

    int[] surfaceAttribList = {EGL14.EGL_NONE};

    display = queue.getEglDisplay();
    config = chooseConfig();
    int[] contextAttribList = {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, DeviceInfo.isBelowGlEs30() ? 2 : 3,
        EGL14.EGL_NONE
    };
    // The context comes from the queue and is not created here, so frames are drawn with the
    // renderer's own textures, and destroySurface leaves this context alone.
    context = queue.getEglContext();
    // chooseConfig returns null when eglChooseConfig fails, and that value is passed on unchanged.
    this.surface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribList, 0);
  }

  public void swapBuffers() {
    EGL14.eglSwapBuffers(display, surface);
  }

  public void setPresentationTime(long presentationTimeNs) {
    // Nanosecond timestamp attached to the next frame swapped to this surface, so it has to be set
    // before swapBuffers.
    EGLExt.eglPresentationTimeANDROID(display, surface, presentationTimeNs);
  }

  public void makeCurrent(EGLSurface textureSurface) {
    // On the legacy path the caller's texture surface is bound for reads and this window surface
    // for draws; otherwise the window surface is bound for both. In either case a failed bind
    // throws RuntimeException.
    if (DeviceInfo.usesLegacyGlPath()) {
      makeCurrentOn(textureSurface);
    } else {
      makeCurrentDefault();
    }
  }

  private void makeCurrentDefault() {

    if (!EGL14.eglMakeCurrent(
        display,
        surface,
        surface,
        context)) {
      throw new RuntimeException("make current error");
    }
  }

  private void makeCurrentOn(EGLSurface textureSurface) {

    if (!EGL14.eglMakeCurrent(
        display,
        surface,
        textureSurface,
        context)) {
      throw new RuntimeException("make current error");
    }
  }

  public void draw(Drawable filter, TextureFrame inFrame) {

    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    // Drawing uses the frameWidth x frameHeight viewport; the viewport is then reset to the
    // surface size for later drawing on this shared context.
    GLES20.glViewport(0, 0, frameWidth, frameHeight);
    filter.drawTexture(inFrame); // Effect Drawing
    GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
  }

  public void destroySurface() {
    EGL14.eglDestroySurface(display, surface);
  }

  private EGLConfig chooseConfig() {

    // Both lists ask for 8-bit RGBA with a 16-bit depth buffer. The list used when ES 3.0 is
    // available also allows ES 3 and requests EGL_RECORDABLE_ANDROID, so the config can feed a
    // video encoder.
    int[] attribList = (DeviceInfo.isBelowGlEs30()) ? new int[]{
        EGL14.EGL_DEPTH_SIZE, 16,
        EGL14.EGL_STENCIL_SIZE, 0,
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_NONE
    } : new int[]{
        EGL14.EGL_DEPTH_SIZE, 16,
        EGL14.EGL_STENCIL_SIZE, 0,
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT | EGLExt.EGL_OPENGL_ES3_BIT_KHR,
        EGLExt.EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    };

    int[] numCfgs = new int[1];
    // Only one config is requested and the first match is used; the array is kept in a field.
    configs = new EGLConfig[1];

    if (!EGL14.eglChooseConfig(
        display,
        attribList,
        0,
        configs,
        0,
        configs.length,
        numCfgs,
        0)) {
      // Failure is logged and null is returned; no exception is thrown.
      Logger.logException(new Exception("choose config error"));
      return null;
    }

    return configs[0];
  }
}
