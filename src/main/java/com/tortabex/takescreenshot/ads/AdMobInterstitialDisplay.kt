/*
 * Wraps an AdMob interstitial so it is shown only when it is loaded and AdManager reports that the
 * display interval has passed. Each show records the current time in AdManager, which gates the
 * next show. The listener forwards close and click events to the caller's optional callbacks.
 */
package com.tortabex.takescreenshot.ads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.tortabex.takescreenshot.ads.manager.AdManager

class AdMobInterstitialDisplay(private val interstitialAd: InterstitialAd) : AdDisplay() {

    override fun show(onClosed: (() -> Unit)?,
                      onClicked: (() -> Unit)?) {
        // When either check fails nothing is shown and neither callback ever runs.
        if (interstitialAd.isLoaded && AdManager.instance.isAdExpired()) {
            // The listener is set before show so that the close and click events of this showing
            // reach these callbacks.
            interstitialAd.adListener = InterstitialCallback(onClosed, onClicked)
            interstitialAd.show()
            AdManager.instance.setLastShownTime(System.currentTimeMillis())
        }
    }

    private class InterstitialCallback(private val onClosed: (() -> Unit)?,
                                       private val onClicked: (() -> Unit)?) : AdListener() {

        override fun onAdClosed() {
            super.onAdClosed()
            onClosed?.invoke()
        }

        override fun onAdClicked() {
            super.onAdClicked()
            onClicked?.invoke()
        }
    }

}
