/*
 * Checks the dialog that MainActivity shows on back to promote other apps. The list comes from the
 * PromotionManager held by the RemoteConfigManager singleton, built from a JSON array. It leaves
 * out installed apps and apps whose country list excludes the current locale. Back finishes
 * straight away when there is no manager or no app is left. Cancel closes the dialog, install
 * opens the centred app's store page, and exit finishes.
 */
package com.tortabex.takescreenshot.util.promotion

import android.app.Dialog
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tortabex.takescreenshot.MainActivity
import com.tortabex.takescreenshot.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The promotion of other apps when the user leaves the main screen, fed by Remote Config. */
@RunWith(RobolectricTestRunner::class)
class PromotionTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearPromotion() {
        // The manager lives on a shared singleton, so it is cleared after each test to keep one
        // test's list out of the next.
        RemoteConfigManager.INSTANCE.promotionManager = null
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Builds one app entry whose name and package are both pkg, with empty icon, text and images.
     * The countries argument is inserted raw, either as a JSON array or as the literal null.
     */
    private fun appJson(pkg: String, countries: String?) =
        """{"name":"$pkg","package_name":"$pkg","icon":"","text":"","image":[],"countries":$countries}"""

    private fun backShowsDialog(main: MainActivity): Dialog {
        main.onBackPressed()
        // Idling lets the dialog that back posts appear before the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun remoteConfigAtStartSetsNoPromotionSoBackFinishes() {
        // Idling lets the startup fetch from Remote Config finish and log its result.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("RemoteConfigManager").any { it.msg == "isSuccessful: true" })
        assertEquals("", FirebaseRemoteConfig.getInstance().getString(RemoteConfigManager.KEY_PROMOTE_APP_JSON_v2))
        assertNull(RemoteConfigManager.INSTANCE.promotionManager)

        val main = main()
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backShowsOnlyAppsNotInstalledForThisLocaleAndEachButtonActs() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "app.installed" })
        // Of the four apps, app.installed is dropped because it is installed, and app.french is
        // dropped because its only country is fr. app.english and app.everywhere, whose countries
        // are null, stay in their given order.
        RemoteConfigManager.INSTANCE.promotionManager = PromotionManager(listOf(
            appJson("app.installed", null), appJson("app.french", """["fr"]"""),
            appJson("app.english", """["en","fr"]"""), appJson("app.everywhere", null)).joinToString(",", "[", "]"))
        val main = main()

        val dialog = backShowsDialog(main)
        val apps = dialog.findViewById<RecyclerView>(R.id.recyclerViewAppList).adapter as AppAdapter
        assertEquals(listOf("app.english", "app.everywhere"), apps.list.map { it.package_name })
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        // Cancel closes the dialog but keeps the main screen open.
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)

        backShowsDialog(main).findViewById<View>(R.id.btnInstall).performClick()
        // Install opens the store page of the first listed app, app.english, without finishing.
        assertEquals(Uri.parse("market://details?id=app.english"), shadowOf(main).nextStartedActivity.data)
        assertFalse(main.isFinishing)

        backShowsDialog(main).findViewById<View>(R.id.btnExit).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun installOpensTheAppSnappedToTheCentreNotThePartlyVisibleOneBeforeIt() {
        RemoteConfigManager.INSTANCE.promotionManager =
            PromotionManager(listOf("app.one", "app.two", "app.three").joinToString(",", "[", "]") { appJson(it, null) })
        val main = main()
        val dialog = backShowsDialog(main)
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerViewAppList)
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(1, list.width / 10)
        // Idling lays the list out at its new scroll position before the click.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<View>(R.id.btnInstall).performClick()
        assertEquals(Uri.parse("market://details?id=app.two"), shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun backFinishesWhenNoPromotedAppIsLeft() {
        // The only promoted app is limited to fr, so nothing is left for this locale and back
        // finishes without a dialog.
        RemoteConfigManager.INSTANCE.promotionManager = PromotionManager("[${appJson("app.french", """["fr"]""")}]")
        val main = main()
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
