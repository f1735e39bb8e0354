package co.talnotec.gfx.gl;

import android.opengl.GLES20;

import co.talnotec.encoding.Size;

/**
 * A framebuffer object with an RGBA texture as its color attachment.
 */
public class RenderTarget {
    private final Size size;
    private int framebufferId;
    private int textureId;
    private boolean locked;

    public RenderTarget(Size size) {
        this.size = size;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.width, size.height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlTextures.setParameters();
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public Size getSize() { return size; }

    public int getTextureId() { return textureId; }

    public int getFramebufferId() { return framebufferId; }

    /**
     * Binds the framebuffer with a viewport of its size, runs body, then binds framebuffer 0.
     */
    public void render(Runnable body) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glViewport(0, 0, size.width, size.height);
        body.run();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void lock() { locked = true; }

    public void unlock() { locked = false; }

    public boolean isLocked() { return locked; }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        framebufferId = 0;
        textureId = 0;
    }
}
