package app.util;

public final class Preconditions {

    private Preconditions() {}

    /** Returns value when it is finite; NaN or infinity throws, naming the value. */
    public static float checkValue(float value, String name) {
        if (Float.isNaN(value)) throw new IllegalArgumentException(name + " must not be NaN");
        if (Float.isInfinite(value)) throw new IllegalArgumentException(name + " must not be infinite");
        return value;
    }
}
