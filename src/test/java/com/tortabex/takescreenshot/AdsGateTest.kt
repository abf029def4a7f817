/*
 * Checks the gate that MainActivity runs as it opens by counting the InterstitialAd objects built
 * during setup: one means an ad was requested, zero means the gate held. The three cases run in
 * order on shared AdManager state.
 */
package com.tortabex.takescreenshot

import android.content.res.Resources
import com.google.android.gms.ads.InterstitialAd
import com.tortabex.takescreenshot.ads.manager.AdManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.spy
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The gate that the main screen puts before an interstitial: ads enabled and the last one expired. */
@RunWith(RobolectricTestRunner::class)
class AdsGateTest {

    /**
     * Only constructions made inside this block are counted, and each call builds a new
     * MainActivity.
     */
    private fun interstitialsRequestedByMainScreen(): Int =
        mockConstruction(InterstitialAd::class.java).use { ads ->
            Robolectric.buildActivity(MainActivity::class.java).setup()
            ads.constructed().size
        }

    @Test
    fun mainScreenRequestsAnInterstitialOnlyWhenEnabledAndExpired() {
        assertEquals(1, interstitialsRequestedByMainScreen())

        AdManager.instance.setLastShownTime(System.currentTimeMillis())
        assertEquals(0, interstitialsRequestedByMainScreen())

        // Setting the time back to zero makes the last ad expired again, so the final zero can
        // come only from the disabled flag.
        AdManager.instance.setLastShownTime(0)
        val base = RuntimeEnvironment.getApplication().baseContext
        val resources = spy(base.resources)
        doReturn(false).`when`(resources).getBoolean(R.bool.ads_enabled)
        // The application's resources are served from this base context, so replacing its field
        // makes AdsConfig read the flag as false.
        ReflectionHelpers.setField(base, "mResources", resources)
        assertEquals(0, interstitialsRequestedByMainScreen())
    }
}
