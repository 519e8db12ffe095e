package com.meldaro.library.utils.intent

import android.content.Intent

/**
 * One typed intent extra; value must be of the type named.
 */
class IntentExtra(val type: Type, val key: String, val value: Any) {
    enum class Type { BOOLEAN }

    fun putTo(intent: Intent) {
        when (type) {
            Type.BOOLEAN -> intent.putExtra(key, value as Boolean)
        }
    }
}
