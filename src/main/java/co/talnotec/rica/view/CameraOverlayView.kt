/*
 * Shows camera feedback over the preview: a lens name with a hint, a focus ring at the tapped
 * point, and a recording timer, each brought in by its own short animator. Touches feed a
 * GestureDetector built on first attach, whose callbacks go to the listener; a single tap also
 * moves the focus ring and plays its animation. The show, time and hide methods post their work,
 * so view changes happen on the UI thread. Child views are looked up by id once and cached, and
 * the last animator per OverlayState is kept so a repeat show cancels the earlier one.
 */
package co.talnotec.rica.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.util.TimeUtils
import co.talnotec.rica.analytics.GestureCallback
import co.talnotec.rica.analytics.SwipeDirection
import co.talnotec.rica.analytics.SwipeGestureListener
import co.talnotec.rica.resources.ResourceIds
import co.talnotec.rica.animation.AnimationHelper

class CameraOverlayView @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyle: Int = 0)
    : FrameLayout(context, attr, defStyle) {

    /**
     * Receives every gesture; while null, gestures are dropped, but a single tap still moves and
     * animates the focus ring.
     */
    var listener: OverlayListener? = null

    private var cachedViews: HashMap<Int, View>? = null

    /**
     * Holds the most recent animator per state; entries are replaced, never removed.
     */
    private val runningAnimators = HashMap<OverlayState, Animator>()

    private var gestureDetector: GestureDetector? = null

    private val gestureListener = object : GestureCallback {
        // The focus ring is moved before the listener hears of the tap, though its repositioning
        // itself runs later, from the posted block.
        override fun onSingleTap(event: MotionEvent) {
            moveFocus(event)
            listener?.onTap(event)
        }

        override fun onDoubleTap(event: MotionEvent) {
            listener?.onDoubleTap(event)
        }

        // Scroll distance is passed on as an amount, so a drag steps the intensity through onScroll.
        override fun onScroll(event: MotionEvent, distance: Float) {
            listener?.onScroll(event, distance)
        }

        override fun onSwipe(direction: SwipeDirection) {
            listener?.onSwipe(direction)
        }
    }

    /**
     * Makes sure the detector is built once, even if the view is detached and attached again.
     */
    private var initialized = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!initialized) {
            // Before the first attach the detector is null, so touches then go only to
            // FrameLayout's handling.
            gestureDetector = GestureDetector(context, SwipeGestureListener().apply {
                setListener(gestureListener)
            })
            initialized = true
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The result from super, not the detector's, decides whether later events of the gesture
        // arrive; for a View that depends on it being clickable.
        gestureDetector?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    /**
     * Sets both texts and plays the stacked lens animation: 200 ms scale and fade in, a 200 ms
     * hold, then a 1000 ms fade out, 1400 ms in all.
     */
    fun showLensHint(filterName: String, hint: String) {
        post {
            showOverlay(OverlayState.LENS, filterName, hint)
        }
    }

    /**
     * No label is passed, so the timer text is cleared until setRecordingTime posts a value.
     */
    fun showRecording() {
        post {
            showOverlay(OverlayState.RECORDING)
        }
    }

    /**
     * Only updates the text; visibility is left to showRecording and hideRecording.
     */
    fun setRecordingTime(time: Long) {
        post {
            findCachedView(ResourceIds.cameraHUDRecording)
                    .let { it as AppCompatTextView }
                    .text = TimeUtils.formatDuration(time)
        }
    }

    /**
     * Hides at once with no fade; the RECORDING animator stays in runningAnimators until the next
     * show replaces it.
     */
    fun hideRecording() {
        post {
            findCachedView(ResourceIds.cameraHUDRecording)
                    .let { it as AppCompatTextView }
                    .visibility = View.GONE
        }
    }

    /**
     * Expects the UI thread, which each caller reaches through post; label is used by LENS and
     * RECORDING, hint only by LENS, and FOCUS ignores both.
     */
    private fun showOverlay(state: OverlayState, label: String? = null, hint: String? = null) {
        // Cancelling first stops two animators of the same kind from driving the same views' alpha
        // and scale at once.
        runningAnimators[state]?.cancel()

        val animator: Animator
        when (state) {
            OverlayState.LENS -> {
                findCachedView(ResourceIds.cameraHUDFilter)
                        .let { it as AppCompatTextView }
                        .text = label

                findCachedView(ResourceIds.hintTextView)
                        .let { it as AppCompatTextView }
                        .text = hint

                animator = buildLensAnimator(true)
            }
            OverlayState.FOCUS -> animator = buildFocusAnimator()
            OverlayState.RECORDING -> {
                findCachedView(ResourceIds.cameraHUDRecording)
                        .let { it as AppCompatTextView }
                        .text = label

                animator = buildRecordingAnimator()
            }
        }
        animator.start()

        runningAnimators[state] = animator
    }

    /**
     * Places the focus view so its centre lands on the touch: with rawX 540 and a width of 120,
     * leftMargin becomes 480. rawX and rawY are screen coordinates and width and height must be
     * exact pixel sizes, so the centring holds only when the parent starts at the screen's
     * top-left.
     */
    private fun moveFocus(event: MotionEvent?) {
        if (event != null) {
            // Center the focus indicator on the touch point
            val lp = findCachedView(ResourceIds.focusView)
                    .let { it as FrameLayout }
                    .layoutParams
                    .let { it as FrameLayout.LayoutParams }
            lp.leftMargin = (event.rawX - (lp.width / 2)).toInt()
            lp.topMargin = (event.rawY - (lp.height / 2)).toInt()
            lp.rightMargin = 0
            lp.bottomMargin = 0

            // The params are changed above but set back inside the post; assigning layoutParams
            // requests a new layout, and then the focus animation starts.
            post {
                findCachedView(ResourceIds.focusView)
                        .let { it as FrameLayout }
                        .layoutParams = lp

                showOverlay(OverlayState.FOCUS)
            }
        }
    }

    /**
     * With stacked true the show set plays and the hide set follows, leaving the views gone; with
     * false only the show set plays and the texts stay visible.
     */
    private fun buildLensAnimator(stacked: Boolean): Animator {
        val showTextScale = AnimationHelper.scaleAnimator(findCachedView(ResourceIds.cameraHUDFilter) as AppCompatTextView, 2.0f, 1.0f, 200L)
        val fade = AnimationHelper.fadeAnimator(findCachedView(ResourceIds.cameraHUDFilter) as AppCompatTextView, 0.0f, 1.0f, 200L)
        val showHintFade = AnimationHelper.fadeAnimator(findCachedView(ResourceIds.hintView) as ImageView, 0.0f, 1.0f, 200L)
        val showHintTextFade = AnimationHelper.fadeAnimator(findCachedView(ResourceIds.hintTextView) as AppCompatTextView, 0.0f, 1.0f, 200L)
        val delay = AnimationHelper.delayAnimator(200L)

        val show = AnimatorSet().apply {
            // The scale and the three fades run together, and the delay after them is the hold
            // before the hide set.
            play(showTextScale).with(fade).with(showHintFade).with(showHintTextFade).before(delay)
            addListener(object : AnimatorListenerAdapter() {
                // Visibility is restored at start because a previous hide set left these views
                // gone.
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    findCachedView(ResourceIds.cameraHUDFilter)
                            .let { it as AppCompatTextView }
                            .visibility = View.VISIBLE
                    findCachedView(ResourceIds.hintView)
                            .let { it as ImageView }
                            .visibility = View.VISIBLE
                    findCachedView(ResourceIds.hintTextView)
                            .let { it as AppCompatTextView }
                            .visibility = View.VISIBLE
                }
            })
        }

        val hideTextFade = AnimationHelper.fadeAnimator(findCachedView(ResourceIds.cameraHUDFilter) as AppCompatTextView, 1.0f, 0.0f, 1000L)
        val hideHintFade = AnimationHelper.fadeAnimator(findCachedView(ResourceIds.hintView) as ImageView, 1.0f, 0.0f, 1000L)
        val hideHintTextFade = AnimationHelper.fadeAnimator(findCachedView(ResourceIds.hintTextView) as AppCompatTextView, 1.0f, 0.0f, 1000L)

        val hide = AnimatorSet().apply {
            play(hideTextFade).with(hideHintFade).with(hideHintTextFade)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    findCachedView(ResourceIds.cameraHUDFilter)
                            .let { it as AppCompatTextView }
                            .visibility = View.GONE
                    findCachedView(ResourceIds.hintView)
                            .let { it as ImageView }
                            .visibility = View.GONE
                    findCachedView(ResourceIds.hintTextView)
                            .let { it as AppCompatTextView }
                            .visibility = View.GONE
                }
            })
        }

        return AnimatorSet().apply {
            if (stacked) {
                playSequentially(show, hide)
            } else {
                play(show)
            }
        }
    }

    /**
     * Scales the timer from 2.0 to 1.0 while fading it in over 200 ms; nothing here hides it
     * again, which is left to hideRecording.
     */
    private fun buildRecordingAnimator(): Animator {
        val showRecordingScale = AnimationHelper.scaleAnimator(findCachedView(ResourceIds.cameraHUDRecording) as AppCompatTextView, 2.0f, 1.0f, 200L)
        val showRecordingFade = AnimationHelper.fadeAnimator(findCachedView(ResourceIds.cameraHUDRecording) as AppCompatTextView, 0.0f, 1.0f, 200L)

        return AnimatorSet().apply {
            play(showRecordingScale).with(showRecordingFade)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    findCachedView(ResourceIds.cameraHUDRecording)
                            .let { it as AppCompatTextView }
                            .visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Shrinks the ring to 0.7 over 200 ms, grows it back to 1.0 over 150 ms, then fades it out
     * over 150 ms, 500 ms in all, and sets it gone.
     */
    private fun buildFocusAnimator(): Animator {
        val scaleDown = AnimationHelper.scaleAnimator(findCachedView(ResourceIds.focusView) as FrameLayout, 1.0f, 0.7f, 200L)
        val scaleUp = AnimationHelper.scaleAnimator(findCachedView(ResourceIds.focusView) as FrameLayout, 0.7f, 1.0f, 150L)
        val hide = AnimationHelper.fadeAnimator(findCachedView(ResourceIds.focusView) as FrameLayout, 1.0f, 0.0f, 150L)

        return AnimatorSet().apply {
            playSequentially(scaleDown, scaleUp, hide)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    findCachedView(ResourceIds.focusView)
                            .let { it as FrameLayout }
                            .visibility = View.VISIBLE
                    // Alpha is reset because the previous run ended with the ring faded to 0.
                    findCachedView(ResourceIds.focusView)
                            .let { it as FrameLayout }
                            .alpha = 1.0f
                }
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    findCachedView(ResourceIds.focusView)
                            .let { it as FrameLayout }
                            .visibility = View.GONE
                }
            })
        }
    }

    // Looks up a child view by id, caching the result
    private fun findCachedView(id: Int) =
            (cachedViews ?: HashMap())
                    .apply { cachedViews = this }
                    .let {
                        // A miss calls findViewById, which searches the whole subtree; an id that
                        // finds nothing stores null, which reads as a miss again on the next call.
                        var item = it[id]
                        if (item == null) {
                            item = findViewById(id)
                            it[id] = item
                        }
                        item
                    }
}
