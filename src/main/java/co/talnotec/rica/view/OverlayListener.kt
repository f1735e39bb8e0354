/*
 * CameraOverlayView forwards taps, double taps, scrolls and swipes here, passing events that are
 * never null.
 */
package co.talnotec.rica.view

import android.view.MotionEvent
import co.talnotec.rica.analytics.SwipeDirection

/**
 * Gestures from the camera overlay.
 */
interface OverlayListener {
    fun onTap(event: MotionEvent?)

    fun onScroll(event: MotionEvent?, distance: Float)

    fun onSwipe(direction: SwipeDirection)

    fun onDoubleTap(event: MotionEvent?)
}
