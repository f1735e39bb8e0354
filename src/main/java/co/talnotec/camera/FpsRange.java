/*
 * Frame-rate range in the Camera API's fps-times-1000 units, which CameraController sorts and
 * picks from.
 */
package co.talnotec.camera;

public class FpsRange {

	public static final FpsRange EMPTY = new FpsRange();

	private FpsRange() {
		this.max = 0;
		this.min = 0;
	}

	public FpsRange(final int min, final int max) {
		this.min = min;
		this.max = max;
	}

	public final int min;
	public final int max;

	/**
	 * Compares only max; EMPTY is above no range with a non-negative max.
	 */
	public boolean isAbove(final FpsRange target) {
		return this.max > target.max;
	}

	/**
	 * A fixed rate such as [30000,30000] is not variable, and neither is EMPTY.
	 */
	public boolean isVariable() {
		return min != max;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof FpsRange)) {
			return false;
		}

		final FpsRange other = (FpsRange) o;
		return (
				this.min == other.min &&
						this.max == other.max);
	}
}
