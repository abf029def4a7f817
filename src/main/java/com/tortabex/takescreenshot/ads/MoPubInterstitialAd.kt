/*
 * Shows an already loaded MoPub interstitial, subject to the ten-minute gap that AdManager tracks,
 * and forwards its click and dismiss events to the caller's lambdas.
 */
package com.tortabex.takescreenshot.ads

import com.tortabex.takescreenshot.ads.manager.AdManager
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

class MoPubInterstitialAd(private val interstitial: MoPubInterstitial) : AdDisplay() {

    class InterstitialShowCallback(private val onClicked: (() -> Unit)?, private val onDismissed: (() -> Unit)?) :
        MoPubInterstitial.InterstitialAdListener {
        override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {}

        override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {}

        override fun onInterstitialShown(interstitial: MoPubInterstitial?) {}

        override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
            onClicked?.invoke()
        }

        override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
            onDismissed?.invoke()
        }
    }

    override fun show(onDismissed: (() -> Unit)?, onClicked: (() -> Unit)?) {
        // When the ad is not ready, or ten minutes or less have passed since the last show,
        // nothing happens and neither callback fires.
        if (interstitial.isReady && AdManager.instance.isAdExpired()) {
            // Replacing the listener drops the load-time callbacks, so from here only click and
            // dismiss events reach the caller.
            interstitial.interstitialAdListener = InterstitialShowCallback(onClicked, onDismissed)
            interstitial.show()
            AdManager.instance.setLastShownTime(System.currentTimeMillis())
        }
    }
}
