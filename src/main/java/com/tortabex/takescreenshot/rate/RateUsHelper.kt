/*
 * Decides when to prompt the user to rate the app and opens the store page when they agree. A
 * lazily created singleton stores the first-seen time, the last time shown, a rated flag and a
 * never-ask flag in private SharedPreferences. maybeShowRateDialog checks all of these before
 * building the dialog, while showRateDialog skips every check. The dialog's button callbacks write
 * the flags that later calls read.
 */
package com.tortabex.takescreenshot.rate

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import com.tortabex.takescreenshot.MyApplication
import com.tortabex.takescreenshot.R

class RateUsHelper private constructor() {
    private val prefsName = "rate_us_prefs"
    private val neverKey = "never"
    private val ratedKey = "rated"
    private val lastShownKey = "key_last_time_shown"
    /**
     * Minimum gap between automatic prompts: 48 × 60 × 60 × 1000 = 172,800,000 ms.
     */
    private val intervalMillis = 48 * 60 * 60 * 1000L // 48h
    private val installTimeKey = "install_time"

    /**
     * Uses MyApplication.INSTANCE, so the application must be initialised before INSTANCE is first
     * read.
     */
    private val prefs: SharedPreferences =
        MyApplication.INSTANCE.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Written only once, so later instances keep the first value. The time recorded is when this
     * helper was first created, not the actual install time.
     */
    init {
        if (!prefs.contains(installTimeKey)) {
            prefs.edit().putLong(installTimeKey, System.currentTimeMillis()).apply()
        }
    }

    private fun getLastShownTime(): Long = prefs.getLong(lastShownKey, 0L)

    private fun isInstalledRecently(): Boolean {
        val installTime = prefs.getLong(installTimeKey, 0)
        val oneDayMillis = 24 * 60 * 60 * 1000L
        // Example: stored at time T, a call at T+23h counts as recent and a call at T+25h does
        // not.
        return (System.currentTimeMillis() - installTime) < oneDayMillis
    }

    private fun saveLastShownTime() {
        prefs.edit().putLong(lastShownKey, System.currentTimeMillis()).apply()
    }

    private fun markNeverAsk() {
        prefs.edit().putBoolean(neverKey, true).apply()
    }

    private fun isNeverAsk(): Boolean {
        return prefs.getBoolean(neverKey, false)
    }

    private fun isRated(): Boolean {
        return prefs.getBoolean(ratedKey, false)
    }

    private fun setRated(rated: Boolean) {
        prefs.edit().putBoolean(ratedKey, rated).apply()
    }

    /**
     * The market: URI needs an app that can handle it. If starting it throws, the web store URL is
     * opened instead, and that second call is not wrapped in a try.
     */
    private fun openMarketPage(context: Context) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
            )
        } catch (e: Exception) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
                )
            )
        }
    }

    /**
     * Show dialog if valid.
     * You can override texts; if null, default strings are used.
     */
    fun maybeShowRateDialog(
        context: Context,
        title: String? = null,
        message: String? = null,
        positive: String? = null,
        negative: String? = null,
        neutral: String? = null
    ) {
        // Being rated or choosing never-ask stops prompts for good. A first-seen time under 24
        // hours ago, or a prompt within the last 48 hours, skips only this call. With no stored
        // last-shown time, the default is 0, so the gap check always passes.
        if (isRated()) return
        if (isNeverAsk()) return
        if (isInstalledRecently()) return
        val now = System.currentTimeMillis()
        if (now - getLastShownTime() < intervalMillis) return

        // Saved before the dialog is shown, so a prompt that is merely dismissed still starts a
        // new 48-hour wait.
        saveLastShownTime()

        val titleText = title ?: context.getString(R.string.label_rate_us_title)
        val messageText = message ?: context.getString(R.string.mess_rate_dialog)
        val positiveText = positive ?: context.getString(R.string.yes)
        val negativeText = negative ?: context.getString(R.string.no)
        val neutralText = neutral ?: context.getString(R.string.no_never)

        showDialog(context, titleText, messageText, positiveText, negativeText, neutralText)
    }

    /**
     * Always show dialog when called.
     */
    fun showRateDialog(
        context: Context,
        title: String? = null,
        message: String? = null,
        positive: String? = null,
        negative: String? = null,
        neutral: String? = null
    ) {
        val titleText = title ?: context.getString(R.string.label_rate_us_title)
        val messageText = message ?: context.getString(R.string.mess_rate_dialog)
        val positiveText = positive ?: context.getString(R.string.yes)
        val negativeText = negative ?: context.getString(R.string.no)

        // Neutral is passed through unchanged, so this dialog has no never-ask button unless the
        // caller supplies one.
        showDialog(context, titleText, messageText, positiveText, negativeText, neutral)
    }

    private fun showDialog(
        context: Context,
        title: String,
        message: String,
        positive: String,
        negative: String,
        neutral: String?
    ) {
        MaterialDialog(context).apply {
            message(null, message)
            title(null, title)
            // Agreeing opens the store and sets the rated flag, which blocks all later automatic
            // prompts.
            positiveButton(null, positive) {
                openMarketPage(context)
                setRated(true)
            }
            // Declining only closes the dialog. The 48-hour spacing decides when the next
            // automatic prompt may appear.
            negativeButton(null, negative)
            neutral?.let {
                neutralButton(null, it) { markNeverAsk() }
            }
        }.show()
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads still create only one
         * helper.
         */
        private val lazyInstance: Lazy<RateUsHelper> = lazy { RateUsHelper() }
        val INSTANCE: RateUsHelper
            get() = lazyInstance.value
    }
}
