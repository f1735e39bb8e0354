package co.talnotec.gfx.gl;

/**
 * A point of up to four floats.
 */
public class RenderOffset {
    public final float x, y, z, w;

    private RenderOffset(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public static RenderOffset of(float x, float y) { return new RenderOffset(x, y, 0, 0); }

    public static RenderOffset of(float x, float y, float z, float w) { return new RenderOffset(x, y, z, w); }
}
