// Stand-in for Firebase Remote Config at its old API (setDefaults(xml), fetch, activateFetched).
// No server is reached: a fetch succeeds at once with nothing new, so the values are always the
// defaults read from the XML resource (<defaultsMap><entry><key/><value/></entry>).
// Like Firebase, which gets the app context from its own init provider, getInstance() takes no
// context; the defaults are read through the running application.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {}

    fun setDefaults(resourceId: Int) {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var key: String? = null
        var value: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value") value = parser.text
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) defaults[key] = value.orEmpty()
                    if (parser.name == "entry") { key = null; value = null }
                    tag = null
                }
            }
        }
        parser.close()
    }

    fun fetch(): Task<Void> = Tasks.forResult(null)

    /** Nothing is ever fetched, so nothing new becomes active. */
    fun activateFetched(): Boolean = false

    private fun value(key: String): String? = defaults[key]

    fun getString(key: String): String = value(key).orEmpty()

    fun getLong(key: String): Long = value(key)?.trim()?.toLongOrNull() ?: 0L

    fun getDouble(key: String): Double = value(key)?.trim()?.toDoubleOrNull() ?: 0.0

    fun getBoolean(key: String): Boolean = value(key)?.trim()?.lowercase() in TRUE_VALUES

    companion object {
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
