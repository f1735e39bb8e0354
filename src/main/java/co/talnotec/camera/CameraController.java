/*
 * Keeps one process-wide android.hardware.Camera and the settings chosen for each facing. On first
 * connect, loadAllSettings opens each facing briefly, sorts its supported frame-rate ranges and
 * preview and picture sizes, picks a target range and sizes for the screen ratio and for 4:3,
 * stores them in the per-facing maps and releases that camera again. startCamera then opens the
 * current facing and applies that facing's stored settings, so settings must be loaded before a
 * camera is started. The camera field is the shared state: null means released, and operations
 * that touch the device check it first and catch and log camera exceptions.
 */
package co.talnotec.camera;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.util.SparseArrayCompat;
import android.util.Pair;
import android.view.Surface;

import co.talnotec.encoding.DeviceInfo;
import co.talnotec.rica.log.Logger;
import co.talnotec.encoding.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraController {

	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed controller.
	 */
	private static volatile CameraController instance;

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * constructing a controller.
	 */
	public static CameraController getInstance() {

		if (instance == null) {
			synchronized (CameraController.class) {
				if (instance == null) {
					instance = new CameraController();
				}
			}
		}

		return instance;
	}

	/**
	 * Evaluated once at class initialization, so every loadSettings call uses the same
	 * screen-ratio target.
	 */
	private static final float targetAspectRatio = DeviceInfo.getAspectRatio();

	private Camera camera;

	/**
	 * Set by openCamera to the exception of its latest open attempt, or null when that attempt
	 * threw nothing, including when no camera has the requested facing; loadAllSettings reads it
	 * right after each loadSettings.
	 */
	private Exception lastException;

	/**
	 * Static while the settings maps are per instance; set only after both facings are loaded. A
	 * facing that failed to open, e.g. while busy, leaves it unset, so the next connect loads again.
	 */
	private static boolean initialized = false;

	/**
	 * The front result is captured before loading the back facing because openCamera clears
	 * lastException at the start of each attempt. A facing with no camera on the device throws
	 * nothing, so it still counts as loaded.
	 */
	private void loadAllSettings() {
		loadSettings(Camera.CameraInfo.CAMERA_FACING_FRONT);
		final boolean frontLoaded = lastException == null;
		loadSettings(Camera.CameraInfo.CAMERA_FACING_BACK);

		initialized = frontLoaded && lastException == null;
	}

	/**
	 * All four maps are keyed by Camera.CameraInfo facing constants and filled by loadSettings; a
	 * facing whose open failed gets empty lists and EMPTY values.
	 */
	public final SparseArrayCompat<CameraSettings> settingsByFacing = new SparseArrayCompat<>(2);

	public final SparseArrayCompat<List<CameraSize>> previewSizesByFacing = new SparseArrayCompat<>(2);

	public final SparseArrayCompat<List<CameraSize>> pictureSizesByFacing = new SparseArrayCompat<>(2);

	public final SparseArrayCompat<List<FpsRange>> fpsRangesByFacing = new SparseArrayCompat<>(2);

	private int facing;

	private boolean continuousFocusSupported;

	private boolean autoFocusBusy;

	/**
	 * Normalized tap position, x then y in 0..1; the exact centre (0.5, 0.5) means no tap, and
	 * autoFocus then skips the focus area.
	 */
	private float[] focusPoint = new float[]{0.5f, 0.5f};

	/**
	 * Upper limit on the long side of any size pickSize chooses in its first pass, picture sizes
	 * included.
	 */
	private final int maxPreviewDimension = DeviceInfo.maxTextureSize;

	/**
	 * Read once at construction; openCamera scans camera ids from 0 up to this count.
	 */
	private final int cameraCount = Camera.getNumberOfCameras();

	private final boolean hasMultipleCameras = cameraCount > 1;

	private final boolean hasFlash = DeviceInfo.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

	private CameraController() {
		setFacing(DeviceInfo.isRicaFrontCamera()
				? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * Returns true when a camera is held afterwards, either already open or opened now, and false
	 * when opening failed or no camera has the current facing. Settings load before the first open
	 * because startCamera reads them; a throw from startCamera releases whatever camera it stored.
	 */
	public boolean connect() {
		if (!initialized) {  // load resolutions once.
			loadAllSettings();
		}

		if (!isConnected()) {
			try {
				startCamera();

			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - connect");
				release();
			}

			if (isReleased()) {
				return false;
			}
		}
		return true;
	}

	public boolean isConnected() {
		return !isReleased();
	}

	public boolean isReleased() {
		return (camera == null);
	}

	public void startPreview() {
		if (!isReleased()) {
			try {
				camera.startPreview();

			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - startPreview");
			}
		}
	}

	public void stopPreview() {
		if (!isReleased()) {
			try {
				camera.stopPreview();

			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - stopPreview");
			}
		}
	}

	/**
	 * The camera is set to null even when one of these calls throws, so isReleased is true
	 * afterwards and a later connect opens a fresh camera.
	 */
	public void release() {
		if (!isReleased()) {
			try {
				camera.setPreviewTexture(null);
				camera.setErrorCallback(null);
				camera.setPreviewCallback(null);
				camera.release();
			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - Release");
			}

			camera = null;
			// A pending autofocus callback never runs once the camera is released.
			autoFocusBusy = false;
		}
	}

	/**
	 * Opens the given facing only long enough to read its parameters, then releases it; the
	 * results stay in the per-facing maps. Screen-ratio picks use the screen size as bounds, the
	 * 4:3 preview pick uses display width by four-thirds height, and picture picks are limited
	 * only by maxPreviewDimension and the ratio. When no camera opens, empty lists and EMPTY
	 * values are stored so getSettings still returns an object for this facing.
	 */
	private void loadSettings(final int facing) {
		final Pair<Camera, Camera.CameraInfo> connection = openCamera(facing);
		final Camera camera = connection.first;

		final int displayOrientation;

		final FpsRange targetFpsRange;

		final CameraSize screenPreviewSize;

		final CameraSize fourThirdsPreviewSize;

		final CameraSize screenPictureSize;

		final CameraSize fourThirdsPictureSize;

		if (camera != null) {
			final Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.setPreviewFormat(ImageFormat.NV21);

			final List<FpsRange> fpsRanges = sortFpsRanges(parameters.getSupportedPreviewFpsRange());

			fpsRangesByFacing.put(facing, fpsRanges);

			displayOrientation = computeDisplayRotation(connection.second);

			// Sizes take their swapped flag from this facing's display rotation, so the rotation
			// must be computed first.
			final List<CameraSize> previewSizes = sortSizes(displayOrientation, parameters.getSupportedPreviewSizes());

			previewSizesByFacing.put(facing, previewSizes);

			final List<CameraSize> pictureSizes = sortSizes(displayOrientation, parameters.getSupportedPictureSizes());

			pictureSizesByFacing.put(facing, pictureSizes);

			targetFpsRange = pickFpsRange(fpsRanges);

			screenPreviewSize = pickSize(previewSizes, targetAspectRatio, Size.of(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight()));

			fourThirdsPreviewSize = pickSize(previewSizes, 1.3333334f, Size.of(DeviceInfo.getDisplayWidth(), DeviceInfo.getFourThirdsHeight()));

			screenPictureSize = pickSize(pictureSizes, targetAspectRatio, Size.of(Integer.MAX_VALUE, Integer.MAX_VALUE));

			fourThirdsPictureSize = pickSize(pictureSizes, 1.3333334f, Size.of(Integer.MAX_VALUE, Integer.MAX_VALUE));

			camera.release();

		} else {
			fpsRangesByFacing.put(facing, Collections.emptyList());
			previewSizesByFacing.put(facing, Collections.emptyList());
			pictureSizesByFacing.put(facing, Collections.emptyList());

			displayOrientation = 0;
			targetFpsRange = FpsRange.EMPTY;

			screenPreviewSize = CameraSize.EMPTY;
			fourThirdsPreviewSize = CameraSize.EMPTY;
			screenPictureSize = CameraSize.EMPTY;
			fourThirdsPictureSize = CameraSize.EMPTY;
		}

		final CameraSettings settings = new CameraSettings(
				displayOrientation, targetFpsRange,
				screenPreviewSize, fourThirdsPreviewSize,
				screenPictureSize, fourThirdsPictureSize);

		settingsByFacing.put(facing, settings);
	}

	/**
	 * Sorts ascending by short side, then long side, whatever the width/height order. Example:
	 * 960x720, 1280x720 and 1920x1080 sort in that order, since the first two tie on the short
	 * side 720 and 960 < 1280. pickSize relies on this order to meet larger sizes later.
	 */
	private List<CameraSize> sortSizes(final int orientation, final List<Camera.Size> sizes) {
		final boolean swapped = isSwapped(orientation);

		final List<CameraSize> rv = new ArrayList<>(sizes.size());
		for (final Camera.Size size : sizes) {
			rv.add(new CameraSize(swapped, size));
		}

		Collections.sort(rv, (lhs, rhs) -> {
			int v = -1;

			final int lhsShort = lhs.getShortSide();
			final int lhsLong = lhs.getLongSide();

			final int rhsShort = rhs.getShortSide();
			final int rhsLong = rhs.getLongSide();

			if (lhsShort >= rhsShort) {
				if (lhsShort > rhsShort) {
					v = 1;
				} else {
					if (lhsLong >= rhsLong) v = (lhsLong > rhsLong) ? 1 : 0;
				}
			}
			return v;
		});

		return rv;
	}

	/**
	 * Sorts ascending by max, then min, e.g. [7000,15000], [24000,30000], [30000,30000];
	 * pickFpsRange relies on this order.
	 */
	private List<FpsRange> sortFpsRanges(final List<int[]> fpsRanges) {
		final List<FpsRange> rv = new ArrayList<>(fpsRanges.size());
		for (final int[] range : fpsRanges) {
			rv.add(new FpsRange(range[0], range[1]));
		}

		// sort from low to large
		Collections.sort(rv, (lhs, rhs) -> {
			int v = -1;
			if (lhs.max >= rhs.max) {
				if (lhs.max > rhs.max) {
					v = 1;
				} else {
					if (lhs.min >= rhs.min) v = (lhs.min > rhs.min) ? 1 : 0;
				}
			}
			return v;
		});
		return rv;
	}

	/**
	 * Normalizes to 0..359 first so negative input works, e.g. -90 becomes 270. Angles from 45 up
	 * to 134 and from 225 up to 314 fall in buckets 1, 2, 5 and 6 and count as a quarter turn, so
	 * 90 and 270 swap while 0 and 180 do not.
	 */
	private boolean isSwapped(final int degrees) {
		final int degree = (degrees % 360 + 360) % 360;
		final int bucket = degree / 45;

		switch (bucket) {
			case 1:
			case 2:
			case 5:
			case 6:
				return true;
		}

		return false;
	}

	/**
	 * The first pass keeps the last variable range capped at 30000 whose max is not below the
	 * current pick, which in the sorted list is the highest such max, with the highest min among
	 * ties. Example: [7000,15000], [15000,30000], [30000,30000], [24000,60000] gives
	 * [15000,30000], since [30000,30000] is fixed and [24000,60000] exceeds the cap.
	 */
	private FpsRange pickFpsRange(final List<FpsRange> fpsRanges) { // 30000
		final int FPS_30 = 30 * 1000;
		FpsRange pick = FpsRange.EMPTY;

		for (final FpsRange range : fpsRanges) {
			// range.max <= FPS_30 limit fps
			if (range.isVariable() && !pick.isAbove(range) && range.max <= FPS_30) {
				pick = range;
			}
		}

		// Runs only when no variable range was found and pick is still EMPTY; it then takes the
		// highest max regardless of the cap, e.g. [15000,15000], [30000,30000] gives
		// [30000,30000]. An empty list returns EMPTY.
		if (!pick.isVariable()) {
			for (final FpsRange range : fpsRanges) {
				if (!pick.isAbove(range)) {
					pick = range;
				}
			}
		}

		return pick;
	}

	/**
	 * The first pass keeps sizes within bounds and maxPreviewDimension whose ratio is within 0.1
	 * of the target, preferring the closest ratio and then the larger size. Example with a 16:9
	 * target (1.778) and 1920x1080 bounds: 640x480 (1.333) fails the ratio, 1280x720 replaces
	 * EMPTY, 1920x1080 ties on ratio and is not smaller so replaces it, and 4032x3024 exceeds the
	 * bounds. The result is 1920x1080 if maxPreviewDimension allows it.
	 */
	private CameraSize pickSize(final List<CameraSize> sizes, final float aspectRatio,
								final Size bounds) { // prefer higher resolution

		CameraSize pick = CameraSize.EMPTY;
		for (final CameraSize size : sizes) {
			if (size.exceedsBounds(bounds)) continue;

			if (size.isLongerThan(maxPreviewDimension)) continue;

			if (!size.matchesAspect(aspectRatio)) continue;

			{
				final float currentRatio = pick.getAspectRatio();
				final float candidateRatio = size.getAspectRatio();

				// Skips a candidate whose ratio is further from the target than the current
				// pick's; EMPTY has ratio 0, so for targets such as 4:3 the first matching size is
				// not skipped here.
				if (Math.abs(currentRatio - aspectRatio) < Math.abs(candidateRatio - aspectRatio)) continue;
			}

			if (!pick.isLargerThan(size)) { // skip small resolution
				pick = size;
			}
		}

		// Fallback when nothing matched: ignores bounds, the dimension limit and the ratio,
		// walking the list and replacing the pick whenever it is not larger than the next size.
		// Empty input still returns EMPTY.
		if (pick.isEmpty()) {
			for (final CameraSize size : sizes) {
				if (!pick.isLargerThan(size)) { // skip small resolution
					pick = size;
				}
			}
		}

		return pick;
	}

	/**
	 * Maps the display's Surface rotation to degrees and combines it with the sensor orientation;
	 * the front branch also negates the sum modulo 360. Example: a back sensor at 90 with the
	 * display at 270 gives (90 - 270 + 360) % 360 = 180; a front sensor at 270 with the display at
	 * 0 gives (360 - 270) % 360 = 90.
	 */
	private int computeDisplayRotation(final Camera.CameraInfo info) {
		final int degrees;
		switch (DeviceInfo.getDisplayRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			case Surface.ROTATION_0:
			default:
				degrees = 0;
				break;
		}

		int rotation;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation + degrees) % 360;
			rotation = (360 - rotation) % 360;
		} else {
			rotation = (info.orientation - degrees + 360) % 360;
		}
		return rotation;
	}

	/**
	 * Opens the first camera id whose facing matches; the returned info is the object
	 * getCameraInfo filled for that id. Returns a pair of nulls when no id matches or when
	 * getCameraInfo or Camera.open throws, e.g. while another client holds the camera; only the
	 * throwing case sets lastException.
	 */
	private Pair<Camera, Camera.CameraInfo> openCamera(final int facing) {
		lastException = null;
		try {
			final Camera.CameraInfo info = new Camera.CameraInfo();
			for (int cameraId = 0; cameraId < cameraCount; ++cameraId) {
				Camera.getCameraInfo(cameraId, info);
				if (info.facing == facing) {
					return Pair.create(Camera.open(cameraId), info);
				}
			}
		} catch (final Exception e) {
			Logger.logExceptionWithMessage(e, "Camera - Connect");
			lastException = e;
		}
		return Pair.create(null, null);
	}

	private Camera getCameraOrNull(final int facing) {
		return openCamera(facing).first;
	}

	/**
	 * Assigns camera even when null, so a failed open leaves the controller released. Any camera
	 * already held is not released here. The camera is stored before its parameters are set, so a
	 * caller can release it when they throw.
	 */
	private void startCamera() {
		final Camera cam = getCameraOrNull(facing);
		this.camera = cam;

		if (cam != null) {
			cam.setErrorCallback((error, c) -> Logger.logError("%d : %s", error, c));

			final Camera.Parameters params = cam.getParameters();

			// Continuous-video focus is preferred over auto; autoFocus later branches on
			// continuousFocusSupported.
			final List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				continuousFocusSupported = true;

			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				continuousFocusSupported = false;
			}

			if (params.isAutoExposureLockSupported()) {
				params.setAutoExposureLock(false);
			}

			params.setRecordingHint(false);

			// Requires loadSettings to have run for this facing, which connect ensures first;
			// otherwise get returns null, the next line throws, and callers release the camera
			// stored above.
			final CameraSettings settings = settingsByFacing.get(facing);

			params.setPreviewFpsRange(settings.fpsRange.min, settings.fpsRange.max);

			final CameraSize previewSize = settings.getPreviewSize();
			params.setPreviewFormat(ImageFormat.NV21);
			params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());

			params.setPictureFormat(ImageFormat.JPEG);
			params.setPictureSize(
					settings.getPictureSize().getWidth(),
					settings.getPictureSize().getHeight());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {  // only for API level 17
				cam.enableShutterSound(false);
			}

			cam.setDisplayOrientation(settings.displayOrientation);
			// Applied last so every change above takes effect in one call.
			cam.setParameters(params);
		}

		// autoFocus and updateFlash read and write parameters themselves, so they run after
		// setParameters; running them earlier would let the params object above overwrite their
		// changes.
		if (this.camera != null) {
			this.autoFocus();
			this.updateFlash();
		}
	}

	/**
	 * Returns null until loadSettings has run for the current facing.
	 */
	public CameraSettings getSettings() {
		return settingsByFacing.get(facing);
	}

	/**
	 * Returns null when released or when reading parameters throws anything, without logging.
	 */
	private Camera.Parameters getParameters() {
		if (!isReleased()) {
			try {
				return camera.getParameters();
			} catch (final Throwable ignore) {
			}
		}
		return null;
	}

	/**
	 * Prefers the live camera's preview size, with the swapped flag derived from the stored
	 * orientation, and otherwise the stored pick, which may be EMPTY; null only when no settings
	 * exist for this facing.
	 */
	public CameraSize getPreviewSize() {
		final CameraSettings settings = getSettings();
		if (settings == null) {
			return null;
		}
		final Camera.Parameters parameters = getParameters();
		if (parameters != null) {
			final Camera.Size size = parameters.getPreviewSize();
			return new CameraSize(isSwapped(settings.displayOrientation), size);
		}
		return settings.getPreviewSize();
	}

	private void setFacing(final int facing) {
		this.facing = facing;
	}

	public boolean isFrontFacing() {
		return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public boolean isFlashSupported() {
		return this.hasFlash;
	}

	/**
	 * Always passes true, so it switches the flash off; startCamera calls it after opening.
	 */
	public void updateFlash() {
		setFlash(true);
	}

	// true turns the flash off, false switches the torch on
	public void setFlash(final boolean flashOff) {
		// Does nothing while released or when the device reports no flash feature.
		if (!isReleased() && hasFlash) {
			try {
				final Camera.Parameters params = camera.getParameters();
				if (flashOff) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				} else {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}
				camera.setParameters(params);
			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - updateFlash");
			}
		}
	}

	/**
	 * Requires settings for the current facing to be loaded, since get returns null before that.
	 */
	public int getOrientation() {
		return settingsByFacing.get(facing).displayOrientation;
	}

	/**
	 * Does nothing with one camera. Releases the current camera, then opens the other facing.
	 */
	public void flip() {
		if (hasMultipleCameras) {
			setFacing(
					isFrontFacing()
							? Camera.CameraInfo.CAMERA_FACING_BACK
							: Camera.CameraInfo.CAMERA_FACING_FRONT);

			// Facing changes before release and startCamera, so the open targets the new facing;
			// if it fails the controller stays released with the new facing, and the next connect
			// tries that one.
			release();
			try {
				startCamera();
			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - flip");
				release();
			}
		}
	}

	/**
	 * Reads parameters on each call; false when released, when the camera reports no focus areas,
	 * or when reading fails.
	 */
	public boolean isRegionalFocusSupported() {
		if (!isReleased()) {
			try {
				final Camera.Parameters params = camera.getParameters();
				if (params.getMaxNumFocusAreas() > 0) {
					return true;
				}

			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - isSupportedRegionalFocus");
			}
		}
		return false;
	}

	/**
	 * Stores the array itself, so later writes by the caller move the point; applyFocusArea reads
	 * it as x, y in 0..1.
	 */
	public void setFocusPoint(final float[] point) {  // for tap-to-focus
		this.focusPoint = point;
	}

	/**
	 * Exact float comparison, so only the default or an explicit 0.5 pair counts as centred.
	 */
	private boolean isFocusCentered() {
		return focusPoint[0] == 0.5f && focusPoint[1] == 0.5f;
	}

	/**
	 * With continuous focus, only a tap off centre on a camera with focus areas does anything:
	 * cancel, apply the area, which switches to auto mode, and start one scan. Without it,
	 * autoFocusBusy keeps a second scan from starting before the first one's callback clears the
	 * flag.
	 */
	public void autoFocus() {
		if (!isReleased()) {
			if (continuousFocusSupported) {
				if (isRegionalFocusSupported() && !isFocusCentered()) {
					try {
						camera.cancelAutoFocus();
						applyFocusArea();

						camera.autoFocus(null);

					} catch (final Exception e) {
						Logger.logExceptionWithMessage(e, "Camera - continuousAutoFocus");
					}
				}
			} else {
				if (!autoFocusBusy) {
					// If autoFocus throws, the callback never runs, so the flag is cleared here.
					autoFocusBusy = true;

					try {
						camera.cancelAutoFocus();

						camera.autoFocus((success, c) -> autoFocusBusy = false);

					} catch (final Exception e) {
						Logger.logExceptionWithMessage(e, "Camera - autoFocus");
						autoFocusBusy = false;
					}
				}
			}
		}
	}

	/**
	 * Builds a 100x100 square around the tap, rotated by the stored display orientation. Example
	 * at orientation 90 with x 0.25, y 0.5: left = 0 - 50 = -50 and top = 500 - 50 = 450, giving
	 * Rect(-50, 450, 50, 550).
	 */
	private void applyFocusArea() { // for tap-to-focus
		if (!isReleased()) {
			final float x = focusPoint[0];
			final float y = focusPoint[1];

			final int size = 50;
			int left;
			int top;

			// map the normalized point onto the camera's -1000..1000 area space
			switch (getOrientation()) {
				case 90:
					left = (int) (-1000 + (y * 2000)) - size;
					top = (int) (1000 - (x * 2000)) - size;
					break;
				case 180:
					left = (int) (1000 - (x * 2000)) - size;
					top = (int) (1000 - (y * 2000)) - size;
					break;
				case 270:
					left = (int) (1000 - (y * 2000)) - size;
					top = (int) (-1000 + (x * 2000)) - size;
					break;
				default:
					left = (int) (-1000 + (x * 2000)) - size;
					top = (int) (-1000 + (y * 2000)) - size;
					break;
			}

			// Kept inside the -1000..1000 area space, which setParameters requires.
			left = Math.max(-1000, Math.min(left, 1000 - size * 2));
			top = Math.max(-1000, Math.min(top, 1000 - size * 2));

			// Derived after clamping so the square keeps its size: x 1.0 at orientation 0 gives
			// left 950, clamped to 900 (1000 - 100), so right is 1000.
			final int right = left + (size * 2);
			final int bottom = top + (size * 2);

			final Rect focusRect = new Rect(left, top, right, bottom);
			final List<Camera.Area> focusList = new ArrayList<>();
			// One area with weight 1000, used for both focus and metering where the camera
			// supports each.
			focusList.add(new Camera.Area(focusRect, 1000));

			final Camera.Parameters params = camera.getParameters();
			final int maxFocusAreas = params.getMaxNumFocusAreas();
			final int maxMeteringAreas = params.getMaxNumMeteringAreas();

			if (maxFocusAreas > 0) {
				params.setFocusAreas(focusList);
			}

			if (maxMeteringAreas > 0) {
				params.setMeteringAreas(focusList);
			}

			// Switches to auto mode so the autoFocus call that follows in autoFocus scans this
			// area.
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			try {
				camera.setParameters(params);
			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - autoFocus");
			}
		}
	}

	/**
	 * Does nothing while released; on failure the texture is logged too.
	 */
	public void setPreviewTexture(final SurfaceTexture st) {
		if (!isReleased()) {
			try {
				camera.setPreviewTexture(st);

			} catch (final Exception e) {
				Logger.logExceptionWithMessage(e, "Camera - PreviewTexture");
				Logger.logError("mSurfaceTexture : " + st);
			}
		}
	}
}
