// Stand-in for Firebase Remote Config at its old API (setDefaults(xml), fetch, activateFetched).
// No server is reached: a fetch succeeds at once and fetches the defaults, so the values are
// always the defaults read from the XML resource (<defaultsMap><entry><key/><value/></entry>).
// Like Firebase, which gets the app context from its own init provider, getInstance() takes no
// context; the defaults are read through the running application.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var fetched: Map<String, String>? = null
    private val active = HashMap<String, String>()
    // developer mode only changes fetch throttling, which a local fetch does not have
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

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

    fun fetch(): Task<Void> {
        fetched = HashMap(defaults)
        return Tasks.forResult(null)
    }

    /** Makes the last fetched values active; false when nothing new was fetched. */
    fun activateFetched(): Boolean {
        val values = fetched ?: return false
        fetched = null
        active.clear()
        active.putAll(values)
        return true
    }

    private fun value(key: String): String? = active[key] ?: defaults[key]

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
