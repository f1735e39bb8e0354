/*
 * Turns gesture detector callbacks into GestureCallback events. Taps and double taps pass straight
 * through, scrolls become a scaled vertical delta, and flings are classified as left, right or no
 * swipe. Events are dropped until setListener is called. lastY and lastDownTime persist between
 * scroll callbacks, so each delta is measured from the previous point of the same gesture.
 */
package co.talnotec.rica.analytics

import android.view.GestureDetector
import android.view.MotionEvent
import co.talnotec.rica.log.Logger

class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

    private var lastY: Float = 0f

    private var lastDownTime: Long = 0

    private var listener: GestureCallback? = null

    fun setListener(listener: GestureCallback) {
        this.listener = listener
    }

    /**
     * Returns 0 until the finger is at least 200 px from the down point vertically and within 200
     * px horizontally. A new down time resets lastY to the start point, so the first nonzero value
     * spans the whole movement and is at least 2.0. After that, each call gives the movement since
     * the last call divided by 100; lastY 500 and e2.y 450 give 0.5, with upward movement
     * positive.
     */
    private fun computeVerticalDelta(e1: MotionEvent?, e2: MotionEvent?): Float {
        var distY = 0.0f
        if (e1 != null && e2 != null) {
            Logger.log("x: " + Math.abs(e1.x - e2.x) + ", y: " + Math.abs(e1.y - e2.y))
            if (Math.abs(e1.y - e2.y) < 200 || Math.abs(e1.x - e2.x) > 200) {
                return 0.0f
            }
            if (e1.getDownTime() != lastDownTime) {
                lastDownTime = e1.getDownTime()
                lastY = e1.getY()
            }

            distY = lastY - e2.getY()
            lastY = e2.getY()
            distY = distY / 100
        }
        return distY
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        listener?.onSingleTap(e)
        return super.onSingleTapUp(e)
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        listener?.onDoubleTap(e)
        return super.onDoubleTap(e)
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        listener?.onScroll(e1, computeVerticalDelta(e1, e2))
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        Logger.log("onFling")
        if (e1 == null || e2 == null) {
            return false
        }
        var result: SwipeDirection = SwipeDirection.NONE

        val SWIPE_MIN_DISTANCE = 120
        val SWIPE_THRESHOLD_VELOCITY = 300
        val SWIPE_MAX_OFF_PATH = 250
        try {
            // A fling that drifts more than 250 vertically is not a swipe; otherwise horizontal
            // travel over 120 at more than 300 speed gives LEFT or RIGHT, and anything weaker
            // reports NONE.
            if (Math.abs(e1.y - e2.y) > SWIPE_MAX_OFF_PATH) {
                return false
            }
            // right to left swipe
            if (e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                result = SwipeDirection.LEFT
            } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // left to right swipe
                result = SwipeDirection.RIGHT
            }
        } catch (e: Exception) {
        }

        listener?.onSwipe(result)

        return super.onFling(e1, e2, velocityX, velocityY)
    }


}
