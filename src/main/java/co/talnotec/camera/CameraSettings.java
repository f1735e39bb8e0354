package co.talnotec.camera;

import co.talnotec.encoding.DeviceInfo;

/**
 * Holds the chosen sizes and frame rate for one camera facing; which preview and picture pair is
 * used depends on a device flag read at each call.
 */
public class CameraSettings {

	public final int displayOrientation;

	public final FpsRange fpsRange;

	private final CameraSize previewPortrait;

	private final CameraSize previewLandscape;

	private final CameraSize picturePortrait;

	private final CameraSize pictureLandscape;

	// not adjusted with orientation
	private final CameraSize screenSize;

	/**
	 * Display width by four-thirds height, computed once at construction.
	 */
	public final CameraSize maxSize;

	public CameraSettings(final int displayOrientation,
						  final FpsRange fpsRange,
						  final CameraSize previewPortrait,
						  final CameraSize previewLandscape,
						  final CameraSize picturePortrait,
						  final CameraSize pictureLandscape) {

		this.displayOrientation = displayOrientation;

		this.fpsRange = fpsRange;

		this.previewPortrait = previewPortrait;

		this.previewLandscape = previewLandscape;

		this.picturePortrait = picturePortrait;

		this.pictureLandscape = pictureLandscape;

		this.screenSize = new CameraSize(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight());

		this.maxSize = new CameraSize(DeviceInfo.getDisplayWidth(), DeviceInfo.getFourThirdsHeight());
	}

	private boolean usesPortraitLayout() {
		return DeviceInfo.isRicaFlagD();
	}

	/**
	 * Reads the device flag every call, so the result can change if the flag does.
	 */
	public CameraSize getPictureSize() {
		return usesPortraitLayout() ? picturePortrait : pictureLandscape;
	}

	public CameraSize getPreviewSize() {
		return usesPortraitLayout() ? previewPortrait : previewLandscape;
	}

	public CameraSize getPreviewPortrait() {
		return previewPortrait;
	}

	public CameraSize getPreviewLandscape() {
		return previewLandscape;
	}
}
