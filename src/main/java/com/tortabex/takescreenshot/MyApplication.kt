package com.tortabex.takescreenshot

import android.app.Application
import android.media.projection.MediaProjection
import android.util.Log
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.google.firebase.FirebaseApp
import com.tortabex.takescreenshot.ads.manager.AdManager
import com.tortabex.takescreenshot.util.promotion.RemoteConfigManager
import io.reactivex.plugins.RxJavaPlugins

/**
 * Holds process-wide state: the static INSTANCE and the MediaProjection stored by
 * ScreenRecordActivity.
 */
class MyApplication : Application() {
    companion object {
        lateinit var INSTANCE: MyApplication
            private set // Cho phép lớp khác đọc nhưng không ghi
    }
    /**
     * Null until recording is granted; held only in memory, so a process restart clears it.
     */
    var mediaProjection: MediaProjection? = null
    override fun onCreate() {
        super.onCreate()
        // Set first so everything initialised below can reach INSTANCE; reading it before this
        // line throws, since it is lateinit.
        INSTANCE = this
        FirebaseApp.initializeApp(this)

        // Initialize RxJava2 Error Handler
        initRxErrorHandler()

        // Initialize Logger
        initLogger()
        AdManager.instance.initializeAds(this)
        // Initialize remote config
        RemoteConfigManager.INSTANCE.init()
    }

    private fun initRxErrorHandler() {
        // Ignore all errors from RxJava2 that are outside the onError method and prevent the app from crashing
        RxJavaPlugins.setErrorHandler { }
    }


    fun initLogger(){
        Utils.init(this)
        // The argument is built before d() runs, so logging is already off and even this config
        // dump prints nothing.
        LogUtils.d(
            LogUtils.getConfig()
                .setLogSwitch(false) // Set app log enable or disable
                .setConsoleSwitch(false) // Set console (not terminal console) log enable or disable
                .setGlobalTag(null) // Set global tag, tag is name of the module or feature
                .setLogHeadSwitch(true) // Set log header show enable or disable
                .setLog2FileSwitch(false) // Set logging to file enable or disable
                .setDir("") // Set logging file path, enable only you need log to file
                .setFilePrefix("") // Set log file name prefix, enable only you need log to file
                .setBorderSwitch(true) // Set log border switch
                .setConsoleFilter(LogUtils.V)
                .setFileFilter(Log.VERBOSE) // Set log file filter level above or equal this level. Use this if you need log to file
                .setStackDeep(1) // Set stack depth (to know the caller of the log, used with log tag)
                .toString()
        )
    }
}
