/*
 * Maps each device orientation to its clockwise rotation, with NONE treated like PORTRAIT as zero
 * degrees; degrees is copied from that rotation.
 */
package app.display;

public enum Orientation {
    NONE(Rotation.ROTATION_0),
    PORTRAIT(Rotation.ROTATION_0),
    LANDSCAPE_RIGHT(Rotation.ROTATION_90),
    PORTRAIT_UPSIDE_DOWN(Rotation.ROTATION_180),
    LANDSCAPE_LEFT(Rotation.ROTATION_270);

    public final Rotation rotation;
    public final int degrees;

    Orientation(Rotation rotation) {
        this.rotation = rotation;
        this.degrees = rotation.degrees;
    }
}
