package co.talnotec.gfx.params

import android.graphics.Bitmap
import co.talnotec.encoding.Size
import co.talnotec.gfx.gl.RenderOffset

/**
 * A lens: catalogue data (value equality) plus the filter settings LensCatalog adds and the state the
 * UI (intensity, crop, watermark) and the GL thread (blend) write.
 */
data class CameraLens(
    val id: String,
    val lensName: String,
    val serviceId: String,
    val brandColor: String,
    val thumbnailResId: Int,
    val isDefaultLens: Boolean,
    val flushAfter: Boolean,
) {
    val name: String get() = lensName

    @Volatile private var intensity = 0.5f
    @Volatile private var crop = LensUpdate(false, CropRect.UNIT)
    @Volatile private var overlay = Result(false, null, RenderOffset.of(0f, 0f))

    var label = Lookup(false, ""); private set
    var exposure = Tint(false, 0f); private set
    var vignette = Tone(false, false, 0, 0f, 0f, Tone.Point(false, 0f, 0f), FloatArray(3)); private set
    var colorSettings = Levels(false, 1f, 0f, 1f); private set
    var spotSettings = Saturation(false, 0f); private set
    var curve = ColorGrade(false, 0f, 0f, 0f, 0f, 0f, 0f, FloatArray(4), 0, 0, 0, 0, FloatArray(6), FloatArray(3)); private set
    val blend = Blend()

    fun addFilter(filter: Any): CameraLens {
        when (filter) {
            is LensUpdate -> crop = filter
            is Lookup -> label = filter
            is Tint -> exposure = filter
            is Tone -> vignette = filter
            is Levels -> colorSettings = filter
            is Saturation -> spotSettings = filter
            is ColorGrade -> curve = filter
        }
        return this
    }

    /** The lens is the filter (as in CaptureRequest.getFilter), so its intensity is the lens's. */
    fun getFilter(): CameraLens = this
    fun getIntensity(): Float = intensity
    fun setIntensity(value: Float) { intensity = value }
    fun getCrop(): LensUpdate = crop
    fun update(update: LensUpdate) { crop = update }
    fun getOverlay(): Result = overlay
    fun setWatermark(watermark: Result) { overlay = watermark }
    fun getOptions(): Tone = vignette

    /** right and bottom hold width and height, as fractions of the frame. */
    data class CropRect(@JvmField val left: Float, @JvmField val top: Float, @JvmField val right: Float, @JvmField val bottom: Float) {
        companion object { @JvmField val UNIT = CropRect(0f, 0f, 1f, 1f) }
    }
    class LensUpdate(val isEnabled: Boolean, val rect: CropRect)
    class Result(val isEnabled: Boolean, @JvmField val bitmap: Bitmap?, @JvmField val offset: RenderOffset)

    /** Lookup table asset base name. */
    class Lookup(val isEnabled: Boolean, @JvmField val name: String)
    /** Hue rotation in radians. */
    class Tint(val isEnabled: Boolean, @JvmField val value: Float)
    class Levels(val isEnabled: Boolean, @JvmField val contrast: Float, @JvmField val brightness: Float, @JvmField val saturation: Float)
    /** Spot detection. */
    class Saturation(val isEnabled: Boolean, val intensity: Float)
    /** Vignette; reorderLookup moves the lookup filter to order 25. */
    class Tone(
        val isEnabled: Boolean, @JvmField val reorderLookup: Boolean, @JvmField val type: Int,
        @JvmField val start: Float, @JvmField val end: Float, @JvmField val highlight: Point, @JvmField val color: FloatArray,
    ) {
        class Point(val isEnabled: Boolean, @JvmField val end: Float, @JvmField val weight: Float)
    }
    /** Line graph over the spots; intensity is the line intensity. */
    class ColorGrade(
        val isEnabled: Boolean,
        @JvmField val pointScale: Float, @JvmField val lineCount: Float, @JvmField val lineWeight: Float,
        @JvmField val lineSharpness: Float, @JvmField val lineTail: Float, @JvmField val intensity: Float,
        @JvmField val pointColor: FloatArray,
        @JvmField val trackMode: Int, @JvmField val pointType: Int, @JvmField val blendType: Int, @JvmField val colorStepOn: Int,
        @JvmField val colorStep1: FloatArray, @JvmField val colorStep2: FloatArray,
    )

    /** Per-frame spot results the GL thread pushes for LineGraphFilter. */
    inner class Blend {
        @Volatile var spots: List<RenderOffset> = emptyList()
        @Volatile var size: Size = Size.zero()
        @Volatile var textureId = -1
        val isEnabled: Boolean get() = spotSettings.isEnabled
        val intensity: Float get() = curve.intensity
    }

    companion object {
        /** LensCatalog's names for the crop setting and its rect. */
        fun Vignette(isEnabled: Boolean, region: CropRect) = LensUpdate(isEnabled, region)
        fun Region(left: Float, top: Float, width: Float, height: Float) = CropRect(left, top, width, height)
    }
}
