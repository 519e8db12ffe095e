/*
 * Gives an identified item a label string built using an Android Context.
 */
package com.meldaro.diaries.callbacks

import android.content.Context

interface ContextLabeled: HasItemId {
    fun toLabel(context: Context): String
}
