/*
 * A singleton that initializes both ad networks and loads banners and interstitials, trying AdMob
 * first and falling back to MoPub on failure. Interstitials come back inside an AdHolder whose ad
 * is replaced by the MoPub display if the fallback runs. MoPubInterstitialAd throttles its shows
 * through the shared lastShownTime.
 */
package com.tortabex.takescreenshot.ads.manager

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.tortabex.takescreenshot.ads.AdMobInterstitialDisplay
import com.tortabex.takescreenshot.ads.AdMobProvider
import com.tortabex.takescreenshot.ads.MoPubAdProvider
import com.tortabex.takescreenshot.ads.MoPubInterstitialAd
import java.lang.ref.WeakReference

class AdManager private constructor() {
    companion object {
        /**
         * This lives in the companion so one timestamp in epoch milliseconds gates shows for every
         * caller, and zero means nothing has been shown yet.
         */
        private var lastShownTime: Long = 0
        val instance = AdManager()
    }

    /**
     * This is true once more than 600,000 ms (ten minutes) have elapsed, and with lastShownTime at
     * 0 any current clock value passes.
     */
    fun isAdExpired() = (System.currentTimeMillis() - lastShownTime > 1000 * 60 * 10)

    fun setLastShownTime(time: Long) {
        lastShownTime = time
    }

    fun initializeAds(context: Context, onDone: (() -> Unit)? = null) {
        MoPubAdProvider.initialize(context) {
            onDone?.invoke()
        }
        AdMobProvider.initialize(context)
        // Resetting to zero lets the first interstitial after initialization show immediately.
        lastShownTime = 0L
    }

    fun loadBanner(viewGroup: ViewGroup) {
        // Falls back to a MoPub banner when the AdMob banner fails
        AdMobProvider().addBanner(WeakReference(viewGroup), onFailed = {
            MoPubAdProvider().addBanner(WeakReference(viewGroup))
        })
    }

    fun loadInterstitial(activity: Activity, directShow: Boolean = true): AdHolder {
        val activityWeakReference = WeakReference(activity)
        val adHolder = AdHolder()
        val interstitial = AdMobProvider().loadInterstitial(
            activity = activityWeakReference,
            onLoaded = {
                if (directShow) adHolder.ad?.show()
            },
            onFailed = {
                MoPubAdProvider().loadInterstitial(
                    activityWeakReference,
                    onLoaded = {
                        LogUtils.i("Mopub fullscreen ads loaded successfully!")
                        if (directShow) adHolder.ad?.show()
                    }
                ).also {
                    adHolder.ad = MoPubInterstitialAd(it)
                }

            })
        // The holder starts with the AdMob display, and the MoPub fallback overwrites it when
        // AdMob reports failure.
        adHolder.ad = AdMobInterstitialDisplay(interstitial)
        return adHolder
    }
}
