/*
 * Keeps one process-wide holder that configures Firebase Remote Config with local XML defaults
 * when first created and, when init() is called, fetches remote values and builds a
 * PromotionManager from the promoted-apps JSON. promotionManager remains null until a fetch
 * succeeds with a non-empty value, so callers must check it before showing the dialog.
 */
package com.tortabex.takescreenshot.util.promotion

import android.text.TextUtils
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.tortabex.takescreenshot.R

class RemoteConfigManager private constructor() {
    var promotionManager: PromotionManager? = null

    companion object {
        val KEY_PROMOTE_APP_JSON = "promote_apps_json"
        val KEY_PROMOTE_APP_JSON_v2 = "promote_app_v2_json"
        /**
         * Created lazily on first access, which is also when the defaults and settings setup below
         * runs.
         */
        val INSTANCE: RemoteConfigManager by lazy {
            return@lazy RemoteConfigManager()
        }
    }

    init {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build()
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults)
        FirebaseRemoteConfig.getInstance().setConfigSettings(configSettings)
    }

    fun init() {
        // The argument is a cache expiry of 86400 seconds, which is one day.
        val fetchTask = FirebaseRemoteConfig.getInstance().fetch(24 * 60 * 60)
        fetchTask.addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                Log.e("RemoteConfigManager", "isSuccessful: ${task.isSuccessful}")
                if (task.isSuccessful) {
                    FirebaseRemoteConfig.getInstance().activate()

                    val json = FirebaseRemoteConfig.getInstance().getString(KEY_PROMOTE_APP_JSON_v2)
                    if (!TextUtils.isEmpty(json)) {
                        promotionManager = PromotionManager(json)
                    }
                }
            }
        })
    }

}
