/*
 * Checks AdManager's fallback and display rules by catching the ad objects it builds. Each AdMob
 * ad's listener is captured and driven by hand. A banner or interstitial tries AdMob first and
 * builds a MoPub one only after AdMob reports a failure. A loaded interstitial is shown only when
 * the last one has expired, and showing it resets that expiry.
 */
package com.tortabex.takescreenshot.ads

import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import com.tortabex.takescreenshot.MainActivity
import com.tortabex.takescreenshot.ResourceIds
import com.tortabex.takescreenshot.ads.manager.AdManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** AdManager: AdMob first, MoPub when AdMob fails; an interstitial shown only when loaded and expired. */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

    /**
     * Building the main screen here also runs its own ad gate. Anything it builds falls outside
     * the construction scopes below and is not counted.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val minute = 60 * 1000L

    /**
     * Runs a Mockito verify of the adListener setter using a captor, then returns the listener
     * that AdManager set, so the test can fire its callbacks.
     */
    private fun adMobListener(verifySetAdListener: (ArgumentCaptor<AdListener>) -> Unit): AdListener {
        val listener = ArgumentCaptor.forClass(AdListener::class.java)
        verifySetAdListener(listener)
        return listener.value
    }

    @Test
    fun bannerAndInterstitialFallBackToMoPubWhenAdMobFails() {
        mockConstruction(AdView::class.java).use { adMob ->
            mockConstruction(MoPubView::class.java).use { moPub ->
                AdManager.instance.loadBanner(main.findViewById<RelativeLayout>(ResourceIds.adsContainer))
                val listener = adMobListener { verify(adMob.constructed().single()).adListener = it.capture() }
                // No MoPub banner exists until AdMob fails.
                assertTrue(moPub.constructed().isEmpty())
                // Any failure code passed to the AdMob listener should trigger the MoPub fallback.
                listener.onAdFailedToLoad(3)
                verify(moPub.constructed().single()).loadAd()
            }
        }
        mockConstruction(InterstitialAd::class.java).use { adMob ->
            mockConstruction(MoPubInterstitial::class.java).use { moPub ->
                val holder = AdManager.instance.loadInterstitial(main)
                assertTrue(holder.ad is AdMobInterstitialDisplay)
                adMobListener { verify(adMob.constructed().single()).adListener = it.capture() }.onAdFailedToLoad(3)
                verify(moPub.constructed().single()).load()
                // The same holder now holds the MoPub ad, so callers keep one reference across the
                // fallback.
                assertTrue(holder.ad is MoPubInterstitialAd)
            }
        }
    }

    @Test
    fun interstitialIsShownOnlyWhenLoadedAndExpiredAndRecordsTheTime() {
        mockConstruction(InterstitialAd::class.java).use { adMob ->
            AdManager.instance.loadInterstitial(main)
            val ad = adMob.constructed().single()
            val listener = adMobListener { verify(ad).adListener = it.capture() }

            // A fresh mock reports isLoaded as false, so the load callback alone must not show the
            // ad.
            listener.onAdLoaded()
            verify(ad, never()).show()

            `when`(ad.isLoaded).thenReturn(true)
            // Nine minutes ago is still inside the wait, while eleven minutes ago is past it, so
            // the expiry threshold lies between the two.
            AdManager.instance.setLastShownTime(System.currentTimeMillis() - 9 * minute)
            listener.onAdLoaded()
            verify(ad, never()).show()

            AdManager.instance.setLastShownTime(System.currentTimeMillis() - 11 * minute)
            listener.onAdLoaded()
            verify(ad).show()
            // Showing the ad records the current time, so the ad counts as not expired again.
            assertFalse(AdManager.instance.isAdExpired())
        }
    }
}
