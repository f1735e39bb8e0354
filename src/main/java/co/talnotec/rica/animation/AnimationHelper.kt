/*
 * Builds view animators and returns them unstarted, so callers start them or combine them. Scale
 * and fade animate view properties; the delay animator targets no property and only fills time.
 */
package co.talnotec.rica.animation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

internal object AnimationHelper {

    fun scaleAnimator(target: View, from: Float, to: Float, duration: Long): Animator {
        val animator = AnimatorSet()
        val x = ObjectAnimator.ofFloat(target, View.SCALE_X, from, to)
        val y = ObjectAnimator.ofFloat(target, View.SCALE_Y, from, to)
        x.duration = duration
        y.duration = duration
        animator.play(x).with(y)
        return animator
    }

    fun fadeAnimator(target: View, from: Float, to: Float, duration: Long): Animator {
        val animator = ObjectAnimator.ofFloat(target, View.ALPHA, from, to)
        animator.duration = duration
        return animator
    }

    /**
     * Animates 0 to 1 with no target and no listener, so only its duration matters, for example as
     * a pause in an AnimatorSet sequence.
     */
    fun delayAnimator(duration: Long): Animator {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = duration
        return animator
    }

}
