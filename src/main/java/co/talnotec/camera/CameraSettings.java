/*
 * Holds one facing's choices from CameraController.loadSettings: display orientation, target
 * frame-rate range, and a preview and picture size for the screen ratio and for 4:3.
 * getPreviewSize and getPictureSize consult DeviceInfo.isRicaFullRatio on every call, so the size
 * they return follows that flag's current value.
 */
package co.talnotec.camera;

import co.talnotec.encoding.DeviceInfo;

public class CameraSettings {

	public final int displayOrientation;

	public final FpsRange fpsRange;

	private final CameraSize screenPreviewSize;

	private final CameraSize fourThirdsPreviewSize;

	private final CameraSize screenPictureSize;

	private final CameraSize fourThirdsPictureSize;

	// not adjusted with orientation
	private final CameraSize screenSize;

	public final CameraSize maxSize;

	public CameraSettings(final int displayOrientation,
						  final FpsRange fpsRange,
						  final CameraSize screenPreviewSize,
						  final CameraSize fourThirdsPreviewSize,
						  final CameraSize screenPictureSize,
						  final CameraSize fourThirdsPictureSize) {

		this.displayOrientation = displayOrientation;

		this.fpsRange = fpsRange;

		this.screenPreviewSize = screenPreviewSize;

		this.fourThirdsPreviewSize = fourThirdsPreviewSize;

		this.screenPictureSize = screenPictureSize;

		this.fourThirdsPictureSize = fourThirdsPictureSize;

		this.screenSize = new CameraSize(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight());

		// The same display width by four-thirds height that loadSettings uses as bounds for the
		// 4:3 preview pick.
		this.maxSize = new CameraSize(DeviceInfo.getDisplayWidth(), DeviceInfo.getFourThirdsHeight());
	}

	private boolean usesFullRatio() {
		return DeviceInfo.isRicaFullRatio();
	}

	/**
	 * Picture and preview getters read the same flag, so both follow the same ratio.
	 */
	public CameraSize getPictureSize() {
		return usesFullRatio() ? screenPictureSize : fourThirdsPictureSize;
	}

	public CameraSize getPreviewSize() {
		return usesFullRatio() ? screenPreviewSize : fourThirdsPreviewSize;
	}

	public CameraSize getScreenPreviewSize() {
		return screenPreviewSize;
	}

	public CameraSize getFourThirdsPreviewSize() {
		return fourThirdsPreviewSize;
	}
}
