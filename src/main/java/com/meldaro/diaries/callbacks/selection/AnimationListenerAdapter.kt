package com.meldaro.diaries.callbacks.selection

import android.view.animation.Animation

/**
 * Does nothing on each callback, so subclasses override only the ones they need.
 */
open class AnimationListenerAdapter : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
