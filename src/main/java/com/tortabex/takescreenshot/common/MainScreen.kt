package com.tortabex.takescreenshot.common

import android.app.Activity
import com.tortabex.takescreenshot.ads.manager.AdManager
import com.tortabex.takescreenshot.util.AdsConfig

/**
 * Shows an interstitial when the main screen opens, if ads are enabled and the last one has expired.
 */
fun Activity.onMainScreenOpened() {
    if (AdsConfig.isAdsEnabled() && AdManager.instance.isAdExpired()) {
        AdManager.instance.loadInterstitial(this)
    }
}
