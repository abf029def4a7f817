/*
 * A mutable slot that lets a load callback swap which interstitial display a caller later shows.
 */
package com.tortabex.takescreenshot.ads.manager

import com.tortabex.takescreenshot.ads.AdDisplay

class AdHolder {
    var ad: AdDisplay? = null
}
