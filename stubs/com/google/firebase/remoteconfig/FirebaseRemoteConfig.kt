// Stand-in for firebase-config's FirebaseRemoteConfig (no registry here serves firebase-config):
// only the members that the app calls, written from its callers. There is no Remote Config server here,
// so a fetch brings nothing newer than the defaults, and the values in force are the defaults file's.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {

    private val defaults = HashMap<String, String>()
    private var fetched: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()

    /** Reads a defaults file: a defaultsMap of entries, each with a key and a value. */
    fun setDefaults(resourceId: Int) {
        val parser = app.applicationContext.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") value = parser.text
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") {
                        key?.let { defaults[it] = value }
                        key = null
                        value = ""
                    }
                    tag = null
                }
            }
        }
        parser.close()
    }

    /** The settings only govern how often a server is asked; there is none here, so they change nothing. */
    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
    }

    /** Fetches the values newer than the defaults: without a server there are none. */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        fetched = emptyMap()
        return Tasks.forResult(null)
    }

    /** Puts the fetched values in force; true when that changed them. */
    fun activate(): Task<Boolean> {
        val changed = active != fetched
        active = fetched
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    companion object {
        private val instances = HashMap<String, FirebaseRemoteConfig>()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            return instances.getOrPut(app.name) { FirebaseRemoteConfig(app) }
        }
    }
}
