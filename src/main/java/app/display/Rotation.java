package app.display;

/**
 * Degrees are clockwise steps of 90, in the range 0 to 270.
 */
public enum Rotation {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    public final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    /** Any multiple of 90, negative or above 270 included, e.g. -90 gives ROTATION_270. */
    public static Rotation fromDegrees(int degrees) {
        return values()[((degrees / 90) % 4 + 4) % 4];
    }
}
