/*
 * Holds a camera size as the device reports it, plus a swapped flag saying whether the display
 * rotation turns it a quarter turn. Ratios and comparisons use the long and short sides, so
 * 1920x1080 and 1080x1920 compare alike; only the rotated getters and equals see the order.
 */
package co.talnotec.camera;

import android.hardware.Camera;

import co.talnotec.encoding.Size;

public class CameraSize {

	/**
	 * 0x0 marker for no pick: its ratio is 0 and isLargerThan returns false against any size with
	 * non-negative sides.
	 */
	public static final CameraSize EMPTY = new CameraSize();

	private final boolean swapped;

	private final int width;
	private final int height;

	private CameraSize() {
		swapped = false;
		width = 0;
		height = 0;
	}

	public CameraSize(final int width, final int height) {
		this.swapped = false;
		this.width = width;
		this.height = height;
	}

	public CameraSize(final boolean swapped, final Camera.Size size) {
		this.swapped = swapped;
		this.width = size.width;
		this.height = size.height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * A swapped 1920x1080 reports rotated width 1080 and rotated height 1920.
	 */
	public int getRotatedWidth() {
		return swapped ? height : width;
	}

	public int getRotatedHeight() {
		return swapped ? width : height;
	}

	public boolean isEmpty() {
		return width == 0 || height == 0;
	}

	public int getLongSide() {
		return Math.max(width, height);
	}

	public int getShortSide() {
		return Math.min(width, height);
	}

	/**
	 * Long side over short side, e.g. 1920x1080 and 1080x1920 both give 1.7777778.
	 */
	public float getAspectRatio() {
		if (isEmpty()) {
			return 0.0f;
		} else {
			return (float) getLongSide() / getShortSide();
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof CameraSize)) {
			return false;
		}

		final CameraSize other = (CameraSize) o;
		return (
				this.swapped == other.swapped &&
						this.width == other.width &&
						this.height == other.height);
	}

	public boolean exceedsBounds(final Size bounds) {
		return getLongSide() > bounds.getLongSide() || getShortSide() > bounds.getShortSide();
	}

	public boolean isLongerThan(final int side) {
		return getLongSide() > side;
	}

	/**
	 * True when either side is bigger, so it is not an ordering: 1280x720 and 960x960 are each
	 * larger than the other.
	 */
	public boolean isLargerThan(final CameraSize other) {
		return getLongSide() > other.getLongSide() || getShortSide() > other.getShortSide();
	}

	/**
	 * A 0.1 tolerance: 4:3 (1.333) never matches a 16:9 target (1.778), and 800x480 (1.667) misses
	 * it by 0.111.
	 */
	public boolean matchesAspect(final float aspectRatio) {
		return Math.abs(getAspectRatio() - aspectRatio) < 0.1f;
	}
}
