/*
 * Interface for an ad network. Banners load into a weakly held container, and interstitial loading
 * returns the network's ad object of type T straight away, with optional callbacks for load
 * success or failure.
 */
package com.tortabex.takescreenshot.ads

import android.app.Activity
import android.view.ViewGroup
import java.lang.ref.WeakReference

interface AdProvider<out T> {

    fun addBanner(viewGroup: WeakReference<ViewGroup>,
                  onLoaded: (() -> Unit)? = null,
                  onFailed: (() -> Unit)? = null)

    fun loadInterstitial(activity: WeakReference<Activity>,
                         onLoaded: (() -> Unit)? = null,
                         onFailed: (() -> Unit)? = null): T

}
