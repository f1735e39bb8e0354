/*
 * Receives taps, double taps, vertical scroll deltas and swipe directions from
 * SwipeGestureListener.
 */
package co.talnotec.rica.analytics

import android.view.MotionEvent

interface GestureCallback {
    fun onScroll(event: MotionEvent, delta: Float)
    fun onSingleTap(event: MotionEvent)
    fun onDoubleTap(event: MotionEvent)
    fun onSwipe(direction: SwipeDirection)
}
