/*
 * A bottom camera bar with a photo/video mode switch, a shutter, a flip button and a
 * press-and-hold intensity button, reporting to a ShutterListener. Click handlers are bound on the
 * first attach, which also loads the mode from CameraSettings.captureMode. Setting mode posts a
 * main-thread update that restyles the mode labels, scrolls the mode strip and passes the mode on
 * to the shutter button. Setting intensity moves the intensity button's Lottie progress. The mode
 * buttons assign mode before they notify the listener, so onModeChanged receives the new value.
 */
package co.talnotec.rica.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import co.talnotec.rica.R
import co.talnotec.rica.resources.ResourceIds
import co.talnotec.rica.settings.CameraSettings
import co.talnotec.rica.settings.CaptureMode
import com.airbnb.lottie.LottieAnimationView

class CameraControlBottomView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Optional. Every callback checks it for null, so events are dropped while no listener is set.
     */
    var listener: ShutterListener? = null

    /**
     * Every assignment posts a view update, even when the value has not changed.
     */
    var mode: CaptureMode = CaptureMode.VIDEO
        set(value) {
            field = value
            updateModeViews()
        }

    /**
     * Lottie progress, where 0 is the start of the animation and 1 its end. The default of 0.5
     * shows the midpoint. If the button is not found, the value is stored but the button is not
     * redrawn later.
     */
    var intensity: Float = 0.5f
        set(value) {
            field = value
            updateIntensityProgress()
        }

    /**
     * Prevents a second binding when the view is detached and attached again, so bindClicks and
     * the mode load run once per instance.
     */
    private var attached = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!attached) {
            attached = true
            bindClicks()
            // Assigning through the setter, rather than the field, makes the labels, strip and
            // shutter match the saved mode.
            mode = CameraSettings.captureMode
        }
    }

    /**
     * Each lookup is null-checked, so a layout without one of these buttons still wires the
     * others.
     */
    private fun bindClicks() {
        var photoModeButton = findViewById<AppCompatTextView>(ResourceIds.photoModeButton)
        if (photoModeButton != null) {
            photoModeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    mode = CaptureMode.PHOTO
                    if (this@CameraControlBottomView.listener != null) {
                        this@CameraControlBottomView.listener!!.onModeChanged(mode)
                    }
                }
            })

        }


        var videoModeButton = findViewById<AppCompatTextView>(ResourceIds.videoModeButton)
        if (videoModeButton != null) {
            videoModeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    mode = CaptureMode.VIDEO
                    if (this@CameraControlBottomView.listener != null) {
                        this@CameraControlBottomView.listener!!.onModeChanged(mode)
                    }
                }
            })
        }

        var shutterButton = findViewById<CameraShutterButton>(ResourceIds.shutterButton)
        if (shutterButton != null) {
            shutterButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (this@CameraControlBottomView.listener != null) {
                        this@CameraControlBottomView.listener!!.onShutterReleased()
                    }
                }
            })
        }

        var intensityButton = findViewById<LottieAnimationView>(ResourceIds.intensityButton)
        if (intensityButton != null) {
            // Returning true consumes every event, so no click listener on this button is ever
            // called. ACTION_DOWN notifies onIntensityPressed and grows the button; ACTION_UP or
            // ACTION_CANCEL shrinks it back.
            intensityButton.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    event?.let {
                        if (it.action == MotionEvent.ACTION_DOWN) {

                            if (this@CameraControlBottomView.listener != null) {
                                this@CameraControlBottomView.listener!!.onIntensityPressed()
                            }

                            animateIntensityButton(true)
                        }
                        if (it.action == MotionEvent.ACTION_UP || it.action == MotionEvent.ACTION_CANCEL) {
                            animateIntensityButton(false)
                        }
                    }

                    return true
                }
            })
        }

        var flipButton = findViewById<ImageButton>(ResourceIds.flipButton)
        flipButton?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (this@CameraControlBottomView.listener != null) {
                        this@CameraControlBottomView.listener!!.onFlipClicked()
                    }
                }
            })
        }
    }

    private fun updateModeViews() {
        // Posting to the main looper defers the work to the UI thread, even when mode is set from
        // another thread. Each runnable reads mode again when it runs, so the shutter button gets
        // the latest value.
        var handler: Handler = Handler(Looper.getMainLooper())
        // PHOTO scrolls the strip back to its start, and VIDEO scrolls it right by the video
        // button's width.
        when (mode) {
            CaptureMode.PHOTO -> {
                handler.post(object : Runnable {
                    override fun run() {
                        var modeScrollView = findViewById<UnTouchScrollView>(ResourceIds.modeScrollView)
                        modeScrollView?.let {
                            it.smoothScrollTo(0, 0)
                        }

                        var shutterButton = findViewById<CameraShutterButton>(ResourceIds.shutterButton)
                        shutterButton?.let {
                            it.mode = mode
                        }

                        var photoModeButton = findViewById<AppCompatTextView>(ResourceIds.photoModeButton)
                        // The two labels swap styles: the active mode's label gets R.style.RB14RW
                        // and the other gets R.style.RM14RG.
                        applyTextAppearance(photoModeButton, R.style.RB14RW)

                        var videoModeButton = findViewById<AppCompatTextView>(ResourceIds.videoModeButton)
                        applyTextAppearance(videoModeButton, R.style.RM14RG)
                    }
                })
            }
            CaptureMode.VIDEO -> {
                handler.post(object : Runnable {
                    override fun run() {
                        var modeScrollView = findViewById<UnTouchScrollView>(ResourceIds.modeScrollView)
                        modeScrollView?.let {
                            // The width is read when the runnable runs. If the button has not been
                            // laid out yet, the width is 0 and the strip scrolls to its start.
                            it.smoothScrollTo(findViewById<AppCompatTextView>(ResourceIds.videoModeButton).width, 0)
                        }

                        var shutterButton = findViewById<CameraShutterButton>(ResourceIds.shutterButton)
                        shutterButton?.let {
                            it.mode = mode
                        }

                        var photoModeButton = findViewById<AppCompatTextView>(ResourceIds.photoModeButton)
                        applyTextAppearance(photoModeButton, R.style.RM14RG)

                        var videoModeButton = findViewById<AppCompatTextView>(ResourceIds.videoModeButton)
                        applyTextAppearance(videoModeButton, R.style.RB14RW)
                    }
                })
            }
            else -> {

            }
        }
    }

    /**
     * setTextAppearance(int) exists only from API 23 (M). Earlier versions use the overload that
     * takes a Context.
     */
    private fun applyTextAppearance(view: TextView, styleResId: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.setTextAppearance(context, styleResId)
        }
        else {
            view.setTextAppearance(styleResId)
        }
    }

    private fun updateIntensityProgress() {
        var button = findViewById<LottieAnimationView>(ResourceIds.intensityButton)
        button?.let {
            button.setProgress(intensity)
        }
    }

    /**
     * A press grows the button from 1x to 2x, and a release shrinks it from 2x back to 1x, both
     * over 200 ms. Each animation starts from its fixed from value, so a release during the grow
     * animation first jumps to 2x.
     */
    private fun animateIntensityButton(pressed: Boolean) {
        var button = findViewById<LottieAnimationView>(ResourceIds.intensityButton)
        if (button != null) {
            val fromScale = if (pressed) 1f else 2f
            val toScale = if (pressed) 2f else 1f
            val scaleXAnimator = ObjectAnimator.ofFloat(button, View.SCALE_X, fromScale, toScale)
            val scaleYAnimator = ObjectAnimator.ofFloat(button, View.SCALE_Y, fromScale, toScale)

            scaleXAnimator.duration = 200
            scaleYAnimator.duration = 200
            val animationSet = AnimatorSet()
            animationSet.play(scaleXAnimator).with(scaleYAnimator)
            animationSet.start()
        }
    }
}
