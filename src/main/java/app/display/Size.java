/*
 * Immutable integer width-height pair that is compared by value, printed as "WxH" and usable as a
 * hash key.
 */
package app.display;

public final class Size {
    public final int width;
    public final int height;

    private Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Size of(int width, int height) {
        return new Size(width, height);
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }

        if (this == that) {
            return true;
        }

        // Any other type, including SizeF, is never equal.
        if (that instanceof Size) {
            Size other = (Size) that;
            return (this.width == other.width && this.height == other.height);
        }

        return false;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    /**
     * Example: 1x2 hashes to 65536^2 = 65538, while 2x1 gives 131072^1 = 131073, so swapped
     * dimensions differ.
     */
    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }
}
