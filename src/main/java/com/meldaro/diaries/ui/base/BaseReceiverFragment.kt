/*
 * Adds refresh-on-broadcast to BaseFragment. While the fragment is attached, a receiver for the
 * prolonged action is registered on the host activity and calls refresh, which resume also calls.
 */
package com.meldaro.diaries.ui.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.meldaro.diaries.callbacks.Resumable

abstract class BaseReceiverFragment : BaseFragment(), Resumable {

    private val prolongedReceiver = ProlongedReceiver()

    abstract fun refresh()

    override fun onAttach(context: Context) {
        // Registration in onAttach is paired with unregistration in onDetach. Moving only one of
        // them would leak the receiver or unregister one that was never registered.
        activity?.registerReceiver(prolongedReceiver, IntentFilter("com.meldaro.diaries.bills.ACTION_PROLONGED"))
        super.onAttach(context)
    }

    override fun onDetach() {
        activity?.unregisterReceiver(prolongedReceiver)
        super.onDetach()
    }

    override fun resume() {
        refresh()
    }

    private inner class ProlongedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refresh()
        }
    }
}
