/*
 * Loads AdMob banners and interstitials, taking the app id and the unit ids from string resources.
 * A banner view is built from the container's context and placed into the container only once it
 * loads. The container is held weakly, so a container that has gone away simply gets nothing.
 * loadInterstitial returns the ad at once while it is still loading, and its listener reports
 * whether the load succeeded or failed.
 */
package com.tortabex.takescreenshot.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.tortabex.takescreenshot.R
import java.lang.ref.WeakReference

class AdMobProvider : AdProvider<InterstitialAd> {

    companion object {
        fun initialize(context: Context) {
            MobileAds.initialize(context, context.resources.getString(R.string.admob_app_id))
        }
    }

    override fun addBanner(viewGroup: WeakReference<ViewGroup>,
                           onLoaded: (() -> Unit)?,
                           onFailed: (() -> Unit)?) {
        // Returns without calling either callback if the container has already been collected.
        if (viewGroup.get() == null) {
            return
        }
        val context = viewGroup.get()!!.context
        val adView = AdView(context).apply {
            adSize = AdSize.BANNER
            adUnitId = context.resources.getString(R.string.admob_banner_id)
        }

        val adRequest = AdRequest.Builder().build()
        // The listener keeps the AdView so that it can be attached to the container after the load
        // finishes.
        adView.adListener = BannerAdListener(viewGroup, adView, onLoaded, onFailed)
        adView.loadAd(adRequest)
    }

    override fun loadInterstitial(activity: WeakReference<Activity>,
                                  onLoaded: (() -> Unit)?,
                                  onFailed: (() -> Unit)?): InterstitialAd {
        val interstitialAd = InterstitialAd(activity.get())
        interstitialAd.adUnitId = activity.get()!!.resources.getString(R.string.admob_instertitial_id)
        interstitialAd.adListener = InterstitialAdListener(onLoaded, onFailed)
        interstitialAd.loadAd(AdRequest.Builder().build())
        // The ad is still loading at this point, so onLoaded is the signal that it is ready to
        // show.
        return interstitialAd
    }

    private class BannerAdListener(private val viewGroup: WeakReference<ViewGroup>,
                                   private val adView: AdView,
                                   private val onLoaded: (() -> Unit)?,
                                   private val onFailed: (() -> Unit)?) : AdListener() {

        /**
         * The container is left untouched on failure, so whatever it held before stays visible.
         */
        override fun onAdFailedToLoad(errorCode: Int) {
            onFailed?.invoke()
            LogUtils.w("Cannot load banner Admob")
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            val parent = viewGroup.get()
            if (parent != null) {
                // Clears any earlier content first so that only this banner is shown. If the
                // container is gone by now, the loaded view is dropped and onLoaded is not called.
                parent.removeAllViews()
                parent.addView(adView)
                onLoaded?.invoke()
            }
        }
    }

    private class InterstitialAdListener(private val onLoaded: (() -> Unit)?,
                                         private val onFailed: (() -> Unit)?) : AdListener() {

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            onFailed?.invoke()
            LogUtils.w("Cannot load interstitialAd Admob")
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            onLoaded?.invoke()
        }
    }

}
