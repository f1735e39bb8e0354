/*
 * Adapts a Runnable to an animator listener: whenever an animation it listens to ends, the base
 * handler runs first and then the Runnable.
 */
package co.talnotec.rica.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimatorEndListener internal constructor(runnable: Runnable) : AnimatorListenerAdapter() {

    private val runnable: Runnable

    init {
        this.runnable = runnable
    }

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        runnable.run()
    }
}
