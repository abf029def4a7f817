/*
 * Covers the rating prompt, which is a MaterialDialog shown from the rate menu item or when a
 * gallery is destroyed. RateUsHelper's own preferences are reached by reflection, so the install
 * time and the last prompt time can be set directly. Each test starts from cleared preferences,
 * with the app installed 25 hours earlier.
 */
package com.tortabex.takescreenshot.rate

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.tortabex.takescreenshot.MainActivity
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.gallery.GalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The rating prompt: from the rate menu item, and after the gallery closes by RateUsHelper's rules. */
@RunWith(RobolectricTestRunner::class)
class RatingTest {

    private val hour = 60 * 60 * 1000L
    private lateinit var main: MainActivity
    private lateinit var prefs: SharedPreferences

    @Before
    fun openMainScreen() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reading the helper's private prefs field means these edits act on the store that the
        // helper itself reads.
        prefs = ReflectionHelpers.getField(RateUsHelper.INSTANCE, "prefs")
        // Clearing first removes any earlier yes, never or last-shown values, and the 25-hour
        // install time puts the prompt past its first wait.
        prefs.edit().clear().putLong("install_time", System.currentTimeMillis() - 25 * hour).commit()
    }

    /**
     * Counts the dialogs shown before a gallery is built and destroyed, then returns the one new
     * dialog. It returns null when there are none, and also when there is more than one.
     */
    private fun closeGallery(): MaterialDialog? {
        val before = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(GalleryActivity::class.java).setup().destroy()
        return ShadowDialog.getShownDialogs().drop(before).singleOrNull() as MaterialDialog?
    }

    private fun MaterialDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MaterialDialog.button(which: WhichButton) = getActionButton(which)

    @Test
    fun rateItemShowsTheDialogAndYesOpensTheStorePageForGood() {
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_bar_rate))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog

        assertEquals(main.getString(R.string.label_rate_us_title), dialog.text(com.afollestad.materialdialogs.R.id.md_text_title))
        assertEquals(main.getString(R.string.mess_rate_dialog), dialog.text(com.afollestad.materialdialogs.R.id.md_text_message))
        assertEquals(main.getString(R.string.yes), dialog.button(WhichButton.POSITIVE).text.toString())
        assertEquals(main.getString(R.string.no), dialog.button(WhichButton.NEGATIVE).text.toString())
        // A prompt opened from the menu has no neutral button text.
        assertEquals("", dialog.button(WhichButton.NEUTRAL).text.toString())

        dialog.button(WhichButton.POSITIVE).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Yes opens this app's store page in the market app.
        assertEquals(Uri.parse("market://details?id=com.tortabex.takescreenshot"), store.data)
        // After yes, closing the gallery no longer prompts.
        assertEquals(null, closeGallery())
    }

    @Test
    fun galleryClosePromptsByTheRules() {
        prefs.edit().putLong("install_time", System.currentTimeMillis() - 23 * hour).commit()
        // An install only 23 hours old does not prompt, while one 25 hours old does, so the first
        // wait falls between the two.
        assertEquals(null, closeGallery())

        prefs.edit().putLong("install_time", System.currentTimeMillis() - 25 * hour).commit()
        val dialog = closeGallery()!!
        // A prompt shown after the gallery closes adds a neutral never button.
        assertEquals(main.getString(R.string.no_never), dialog.button(WhichButton.NEUTRAL).text.toString())
        // Right after a prompt, closing again shows none.
        assertEquals(null, closeGallery())

        // Moving the last prompt 49 hours back allows another one, which is used to tap never.
        prefs.edit().putLong("key_last_time_shown", System.currentTimeMillis() - 49 * hour).commit()
        closeGallery()!!.button(WhichButton.NEUTRAL).performClick()
        // A last-shown time of zero would otherwise allow a prompt, so the null that follows is
        // caused by the never choice alone.
        prefs.edit().putLong("key_last_time_shown", 0).commit()
        assertEquals(null, closeGallery())
    }
}
