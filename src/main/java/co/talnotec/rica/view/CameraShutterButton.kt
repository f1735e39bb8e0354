/*
 * Runs a shutter button built from Lottie frames: a photo frame, a video frame, an inner frame and
 * a lock icon. mode decides which frame layer is opaque and fades the inner frame in or out, lock
 * shows or hides the icon, and progress moves the video frame's animation. A press scales the
 * whole button up and a release or cancel scales it back, before FrameLayout's own touch handling
 * runs. Child views are found by id once and cached.
 */
package co.talnotec.rica.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import co.talnotec.rica.resources.ResourceIds
import co.talnotec.rica.log.Logger
import co.talnotec.rica.settings.CaptureMode

class CameraShutterButton @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyle: Int = 0)
    : FrameLayout(context, attr, defStyle) {
    /**
     * Equal values are ignored, so this setter does not apply the VIDEO layering until mode has
     * changed at least once; the layout's own defaults decide the first look.
     */
    var mode: CaptureMode = CaptureMode.VIDEO
        set(value) {
            if (field != value) {
                field = value
                updateFrameVisibility()
            }
        }

    /**
     * Also guarded by equality; unlike the other setters it updates the icon right away rather
     * than through a post.
     */
    var lock: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                updateLockView()
            }
        }

    /**
     * The posted block reads the property when it runs, so several quick sets each apply the
     * newest value.
     */
    var progress: Float = 0.0f
        set(value) {
            field = value
            post {
                findCachedView(ResourceIds.videoFrame)
                        .let { it as LottieAnimationView }
                        .progress = progress
            }
        }

    private var cachedViews: HashMap<Int, View>? = null

    /**
     * Pauses and rewinds both frames to 0, but only in VIDEO mode; in PHOTO mode nothing happens.
     */
    fun resetFrames() {
        post {
            if (mode == CaptureMode.VIDEO) {
                findCachedView(ResourceIds.videoFrame)
                        .let { it as LottieAnimationView }
                        .pauseAnimation()
                findCachedView(ResourceIds.videoFrame)
                        .let { it as LottieAnimationView }
                        .progress = 0.0f
                findCachedView(ResourceIds.innerFrame)
                        .let { it as LottieAnimationView }
                        .pauseAnimation()
                findCachedView(ResourceIds.innerFrame)
                        .let { it as LottieAnimationView }
                        .progress = 0.0f
            }
        }
    }

    /**
     * Resumes both frames and rewinds them to 0 whatever the mode, so playback starts from the
     * beginning.
     */
    fun startFrames() {
        post {
            findCachedView(ResourceIds.videoFrame)
                    .let { it as LottieAnimationView }
                    .resumeAnimation()
            findCachedView(ResourceIds.videoFrame)
                    .let { it as LottieAnimationView }
                    .progress = 0.0f
            findCachedView(ResourceIds.innerFrame)
                    .let { it as LottieAnimationView }
                    .resumeAnimation()
            findCachedView(ResourceIds.innerFrame)
                    .let { it as LottieAnimationView }
                    .progress = 0.0f
        }
    }

    /**
     * A null event returns false without reaching super; every other event, moves included, is
     * logged.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.action) {
                // A new animator is built on each press and release.
                MotionEvent.ACTION_DOWN -> buildPressAnimator().start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> buildReleaseAnimator().start()
            }
            Logger.log("onTouchEvent $event")
        } else {
            return false
        }

        return super.onTouchEvent(event)
    }

    private fun updateFrameVisibility() {
        // A main-looper Handler runs the update on the main thread whether or not the view is
        // attached.
        val handler = Handler(Looper.getMainLooper())
        when (mode) {
            // Photo: the photo frame shows at once, the video frame is hidden and the inner frame
            // fades from 1 to 0 over 150 ms; VIDEO does the reverse.
            CaptureMode.PHOTO -> {
                handler.post {
                    findCachedView(ResourceIds.photoFrame)
                            .let { it as LottieAnimationView }
                            .alpha = 1.0f
                    findCachedView(ResourceIds.videoFrame)
                            .let { it as LottieAnimationView }
                            .alpha = 0.0f

                    buildAlphaAnimator(
                            findCachedView(ResourceIds.innerFrame)
                                    .let { it as LottieAnimationView },
                            1.0f,
                            0.0f
                    ).start()
                }
            }
            CaptureMode.VIDEO -> {
                handler.post {
                    findCachedView(ResourceIds.photoFrame)
                            .let { it as LottieAnimationView }
                            .alpha = 0.0f
                    findCachedView(ResourceIds.videoFrame)
                            .let { it as LottieAnimationView }
                            .alpha = 1.0f

                    buildAlphaAnimator(
                            findCachedView(ResourceIds.innerFrame)
                                    .let { it as LottieAnimationView },
                            0.0f,
                            1.0f
                    ).start()
                }
            }
        }
    }

    private fun updateLockView() {
        findCachedView(ResourceIds.lockView)
                .let { it as ImageView }
                .visibility = if (lock) View.VISIBLE
                else View.GONE
    }

    private fun buildPressAnimator() = buildScaleAnimator(1.0f, 1.1f)

    private fun buildReleaseAnimator() = buildScaleAnimator(1.1f, 1.0f)

    /**
     * Scales this button on both axes together over 200 ms; since release always starts from 1.1,
     * a release before the press finishes jumps to 1.1 first.
     */
    private fun buildScaleAnimator(from: Float, to: Float): Animator =
            AnimatorSet().apply {
                val scaleX = ObjectAnimator.ofFloat(this@CameraShutterButton, View.SCALE_X, from, to).apply { duration = 200L }
                val scaleY = ObjectAnimator.ofFloat(this@CameraShutterButton, View.SCALE_Y, from, to).apply { duration = 200L }
                play(scaleX).with(scaleY)
            }

    private fun buildAlphaAnimator(view: View, from: Float, to: Float): Animator =
            ObjectAnimator.ofFloat(view, View.ALPHA, from, to).apply { duration = 150L }

    // Looks up a child view by id, caching the result
    private fun findCachedView(id: Int) =
            (cachedViews ?: HashMap())
                    .apply { cachedViews = this }
                    .let {
                        // Ids not found store null, which reads as a miss, so the lookup repeats
                        // on later calls.
                        var item = it[id]
                        if (item == null) {
                            item = findViewById(id)
                            it[id] = item
                        }
                        item
                    }
}
