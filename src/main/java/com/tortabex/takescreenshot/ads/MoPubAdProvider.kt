/*
 * Wraps the MoPub SDK behind the AdProvider interface. The companion starts the SDK and reports
 * when it is done. addBanner builds a banner view that inserts itself into a weakly held container
 * once it loads, and loadInterstitial starts loading a full-screen ad and returns it at once. Load
 * results reach callers only through the optional onLoaded and onFailed lambdas, which the
 * listener classes invoke from SDK callbacks. Showing an interstitial is left to
 * MoPubInterstitialAd.
 */
package com.tortabex.takescreenshot.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.tortabex.takescreenshot.R
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import java.lang.ref.WeakReference

class MoPubAdProvider : AdProvider<MoPubInterstitial> {
    companion object MoPubInitializer {

        fun initialize(context: Context, onDone: (() -> Unit)?) {
            // The SDK configuration is built from the banner ad unit id resource, the same id
            // addBanner assigns to each banner view.
            val moPubConfig = SdkConfiguration.Builder(context.resources.getString(R.string.mopub_banner_id)).build()
            MoPub.initializeSdk(context, moPubConfig, SdkInitCallback(onDone))
        }

        class SdkInitCallback(private val onDone: (() -> Unit)?) : SdkInitializationListener {
            override fun onInitializationFinished() {
                LogUtils.i("Init mopub successfully!")
                // onDone is optional, so only the log runs when it is null.
                onDone?.invoke()
            }

        }
    }

    class BannerAdCallback(private val viewGroup: WeakReference<ViewGroup>, private val onLoaded: (() -> Unit)?, private val onFailed: (() -> Unit)?) :
        MoPubView.BannerAdListener {
        override fun onBannerClicked(view: MoPubView?) {}

        override fun onBannerCollapsed(view: MoPubView?) {}

        override fun onBannerExpanded(view: MoPubView?) {}

        override fun onBannerLoaded(view: MoPubView?) {
            // If the container has been collected, the loaded banner is dropped and onLoaded is
            // never called.
            viewGroup.get()?.apply {
                // Clearing the container first means each successful load replaces whatever views
                // it held before.
                removeAllViews()
                addView(view)
                onLoaded?.invoke()
            }
        }

        override fun onBannerFailed(view: MoPubView?, errorCode: MoPubErrorCode?) {
            onFailed?.invoke()
            LogUtils.w("Cannot load banner Mopub: $errorCode")
        }
    }

    class InterstitialLoadCallback(private val onLoaded: (() -> Unit)?, private val onFailed: (() -> Unit)?) :
        MoPubInterstitial.InterstitialAdListener {
        override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
            onLoaded?.invoke()
        }

        override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
            onFailed?.invoke()
            LogUtils.w("Cannot load interstitialAd Mopub")
        }

        override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {}

        override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {}

        override fun onInterstitialShown(interstitial: MoPubInterstitial?) {}
    }

    override fun addBanner(viewGroup: WeakReference<ViewGroup>, onLoaded: (() -> Unit)?, onFailed: (() -> Unit)?) {
        // A cleared container reference ends the call silently: no view is built and neither
        // callback fires.
        if (viewGroup.get() == null) return
        val context = viewGroup.get()!!.context
        val adView = MoPubView(context)
        adView.adUnitId = context.getString(R.string.mopub_banner_id)
        adView.bannerAdListener = BannerAdCallback(viewGroup, onLoaded, onFailed)
        adView.loadAd()
    }

    override fun loadInterstitial(
        activityWeakReference: WeakReference<Activity>,
        onLoaded: (() -> Unit)?,
        onFailed: (() -> Unit)?
    ): MoPubInterstitial {
        // The activity must still be alive, because a cleared reference makes this dereference
        // throw instead of invoking onFailed.
        val activity = activityWeakReference.get()!!
        val interstitialAd = MoPubInterstitial(activity, activity.getString(R.string.mopub_fullscreen_id))
        interstitialAd.interstitialAdListener = InterstitialLoadCallback(onLoaded, onFailed)
        interstitialAd.load()
        return interstitialAd
    }

}
