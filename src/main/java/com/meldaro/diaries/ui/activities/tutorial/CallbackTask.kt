/*
 * Runs the given lambda once on an AsyncTask background thread and returns no result.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.os.AsyncTask

class CallbackTask(private val callback: () -> Unit) : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg params: Void?): Void? {
        callback()
        return null
    }

}
