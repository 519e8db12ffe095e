package com.meldaro.diaries.components.other

import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import androidx.core.graphics.ColorUtils

/**
 * Foreground color span whose alpha (0 to 1) can be changed after it is set on the text.
 */
class AlphaForegroundColorSpan(color: Int) : ForegroundColorSpan(color) {
    private var spanAlpha = 1f

    fun setAlpha(alpha: Float) {
        spanAlpha = alpha
    }

    fun getAlpha(): Float = spanAlpha

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.color = ColorUtils.setAlphaComponent(foregroundColor, (spanAlpha * 255).toInt())
    }
}
