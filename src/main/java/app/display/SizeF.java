/*
 * Immutable float width-height pair that is compared by value and printed as "WxH"; each component
 * passes through Preconditions.checkValue under its name when built.
 */
package app.display;

import app.util.Preconditions;

public final class SizeF {
    public final float width;
    public final float height;

    private SizeF(float width, float height) {
        this.width = Preconditions.checkValue(width, "width");
        this.height = Preconditions.checkValue(height, "height");
    }

    public static SizeF of(float width, float height) {
        return new SizeF(width, height);
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }

        if (this == that) {
            return true;
        }

        if (that instanceof SizeF) {
            SizeF other = (SizeF) that;
            // Compares with ==, so values that differ only by rounding are not equal.
            return (this.width == other.width && this.height == other.height);
        }

        return false;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    /**
     * XOR of the two bit patterns is symmetric, so a size and its swapped twin share a hash.
     */
    @Override
    public int hashCode() {
        // Do not use integer cast of the components to generate the hashCode to avoid collisions
        return Float.floatToIntBits(width) ^ Float.floatToIntBits(height);
    }
}
