/*
 * Loads an asset bitmap and scales it to a camera frame relative to a 1080x1080 reference, using
 * the frame's rotated width and height. render drives the flow: computeScale gives one factor,
 * fitBitmap and computeMargins apply it to the image and to the 50/55 margins, and the result
 * holds the scaled bitmap plus an offset. The offset is the frame space left after the image and
 * its margin, given as fractions of the frame's width and height.
 */
package co.talnotec.rica.animation

import android.graphics.Bitmap
import app.display.Size
import app.display.SizeF
import app.util.BitmapScaler
import co.talnotec.camera.CameraSize
import co.talnotec.encoding.AssetBitmapLoader
import co.talnotec.gfx.params.CameraLens
import co.talnotec.gfx.gl.RenderOffset
import kotlin.math.min

internal object ImageLayouter {

    private var marginX = 50f
    private var marginY = 55f
    private var baseSize = Size.of(1080, 1080)!!

    fun render(renderedSize: CameraSize, imageName: String): CameraLens.Result {
        val bitmap = AssetBitmapLoader.getInstance().loadBitmap(imageName)
        val size = SizeF.of(renderedSize.rotatedWidth.toFloat(), renderedSize.rotatedHeight.toFloat())
        val logoSize = fitBitmap(bitmap, size)
        // Fit width dominant
        val scale = logoSize.width / bitmap.width
        val rescaled = BitmapScaler.scale(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt())

        val margin = computeMargins(size)

        // Example: a 540x960 frame gives a scale of 0.5, so a 400x200 bitmap becomes 200x100 and
        // the margins become 25 and 27.5. X is then (540-200-25)/540 ≈ 0.583 and Y is
        // (960-100-27.5)/960 ≈ 0.867.
        val margin2dRatioX =
                (size.width - rescaled.width - margin.first) / size.width
        val margin2dRatioY =
                (size.height - rescaled.height - margin.second) / size.height

        return CameraLens.Result(true, rescaled, RenderOffset.of(margin2dRatioX, margin2dRatioY))
    }

    private fun computeMargins(size: SizeF): Pair<Float, Float> {
        val scale = computeScale(size)
        return Pair(marginX * scale, marginY * scale)
    }

    // Ratio of the target's shorter side to the reference size's shorter side
    private fun computeScale(size: SizeF): Float {
        // Both 1080x1920 and 1920x1080 give 1080/1080 = 1. A 540x960 frame gives 0.5.
        return min(size.width, size.height) / min(baseSize.width, baseSize.height)
    }

    private fun fitBitmap(bitmap: Bitmap, size: SizeF): SizeF {
        val scale = computeScale(size)
        return SizeF.of(bitmap.width * scale, bitmap.height * scale)
    }
}
