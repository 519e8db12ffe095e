package com.meldaro.diaries.services.billing

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.meldaro.diaries.ui.activities.MainActivity

/**
 * Billing stand-in: there is no billing service on this machine, so nothing is ever owned. Once
 * created it reports the unpaid state, and every purchase is answered unpaid with a message.
 * Answers arrive on the main thread, after the current call, and stop after release().
 */
class PurchaseManager(private val activity: MainActivity) {
    private val handler = Handler(Looper.getMainLooper())

    var isBillingReady = true
        private set

    init {
        answerUnpaid(null)
    }

    fun purchase(sku: String) {
        answerUnpaid("Purchases are not available on this device ($sku)")
    }

    private fun answerUnpaid(message: String?) {
        handler.post {
            if (isBillingReady) {
                activity.onPurchaseStateChanged(false)
                if (message != null) activity.onPurchaseMessage(message)
            }
        }
    }

    fun sendMessage(message: String?) {
        if (isBillingReady && !message.isNullOrEmpty()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    fun release() {
        isBillingReady = false
        handler.removeCallbacksAndMessages(null)
    }
}
