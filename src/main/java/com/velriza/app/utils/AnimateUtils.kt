package com.velriza.app.utils

import android.view.View
import android.view.animation.AlphaAnimation

object AnimateUtils {
    private const val FADE_DURATION_MS = 1_000L

    /**
     * Fades the view in from fully transparent to opaque.
     */
    fun fadeIn(view: View) {
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = FADE_DURATION_MS
        view.visibility = View.VISIBLE
        view.startAnimation(animation)
    }
}
