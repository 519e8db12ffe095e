/*
 * Singleton that tracks whether ads are set up and gates each lifecycle and display call on that
 * flag. Every entry point except onCreate returns early while initialized is false, and several
 * first log their name and the flag. onDestroy clears the flag only outside test mode.
 */
package com.meldaro.diaries.services.ads

import android.app.Activity
import com.meldaro.diaries.util.Logger

object AdManager {
    private var initialized = false
    private var testMode = false

    private val networks = listOf(
            "adcolony", "chartboost", "mintegral", "ogury", "tapjoy", "startapp", "unity_ads", "vungle"
    )

    private val nativeListener = object {
        fun onNativeExpired() = Logger.logMessage("AdManager: onNativeExpired")
        fun onNativeFailedToLoad() = Logger.logMessage("AdManager: onNativeFailedToLoad")
        fun onNativeLoaded() = Logger.logMessage("AdManager: onNativeLoaded")
    }

    /**
     * Takes effect at the next onDestroy, so set it before that call.
     */
    fun setTestMode(testMode: Boolean) { this.testMode = testMode }

    fun onCreate(activity: Activity) {
        Logger.logMessage("AdManager onCreate $initialized")
    }

    fun onPause(activity: Activity) {
        if (!initialized) return
    }

    fun onStop(activity: Activity) {
        if (!initialized) return
    }

    fun onDestroy() {
        Logger.logMessage("AdManager onDestroy $initialized")
        if (!initialized) return
        // In test mode the flag survives onDestroy, so later calls still get past their guards.
        if (!testMode) {
            initialized = false
        }
    }

    fun cacheNative(activity: Activity) {
        Logger.logMessage("AdManager cacheNative $initialized")
        if (!initialized) return
    }

    fun showBanner(activity: Activity) {
        Logger.logMessage("AdManager showBanner $initialized")
        if (!initialized) return
    }
}
