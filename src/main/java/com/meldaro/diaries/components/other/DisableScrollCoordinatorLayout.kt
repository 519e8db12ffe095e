package com.meldaro.diaries.components.other

import android.content.Context
import android.util.AttributeSet
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * The main screen's root coordinator; MainActivity moves the FAB menu in and out of it.
 */
class DisableScrollCoordinatorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : CoordinatorLayout(context, attrs)
