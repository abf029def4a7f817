package com.tortabex.takescreenshot.util

import com.tortabex.takescreenshot.MyApplication
import com.tortabex.takescreenshot.R

object AdsConfig {

    /**
     * Whether the app shows interstitial ads (the ads_enabled setting shipped in res/values).
     */
    fun isAdsEnabled(): Boolean = MyApplication.INSTANCE.resources.getBoolean(R.bool.ads_enabled)
}
