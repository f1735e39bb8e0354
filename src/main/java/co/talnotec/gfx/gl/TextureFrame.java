package co.talnotec.gfx.gl;

/**
 * A texture to draw from, with the render target that holds it (null for outside textures).
 */
public class TextureFrame {
    public final int textureId;
    private final RenderTarget target;

    private TextureFrame(int textureId, RenderTarget target) {
        this.textureId = textureId;
        this.target = target;
    }

    public static TextureFrame create(RenderTarget target) {
        return new TextureFrame(target.getTextureId(), target);
    }

    public static TextureFrame create() {
        return new TextureFrame(0, null);
    }

    public static TextureFrame of(int textureId) {
        return new TextureFrame(textureId, null);
    }

    public RenderTarget getTarget() { return target; }
}
