package co.talnotec.rica.view

import android.view.MotionEvent
import co.talnotec.rica.analytics.SwipeDirection

/**
 * Gestures from the camera overlay. onLongPress is called for double taps.
 */
interface OverlayListener {
    fun onTap(event: MotionEvent?)

    fun onScale(event: MotionEvent?, distance: Float)

    fun onSwipe(direction: SwipeDirection)

    fun onLongPress(event: MotionEvent?)
}
