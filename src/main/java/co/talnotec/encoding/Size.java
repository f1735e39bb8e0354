/*
 * Holds an immutable integer width and height pair with value equality. Instances come only from
 * the two factories, and the hash and text forms are built from both fields.
 */
package co.talnotec.encoding;

/**
 * An immutable integer width and height.
 */
public final class Size {

    public final int width;
    public final int height;

    private Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Size zero() {
        return new Size(0, 0);
    }

    public static Size of(int width, int height) {
        return new Size(width, height);
    }

    public int getShortSide() {
        return Math.min(width, height);
    }

    public int getLongSide() {
        return Math.max(width, height);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (this == o) {
                return true;
            } else if (o instanceof Size) {
                Size other = (Size) o;
                return width == other.width
                        && height == other.height;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Renders as width, 'x', height, for example "640x480".
        return new StringBuilder().append(width).append('x').append(height).toString();
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits and XORs in height; for example width 1, height 2 gives 65536 ^
        // 2 = 65538.
        return height ^ ((width << 16) | (width >>> 16));
    }
}
