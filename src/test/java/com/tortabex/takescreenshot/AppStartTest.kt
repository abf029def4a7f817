/*
 * Starts the app the way a launcher does, by resolving the package's launch intent and building
 * whatever activity it names. It then checks the screen's action cards, the rate menu item and the
 * storage permission request made during startup.
 */
package com.tortabex.takescreenshot

import android.Manifest
import android.app.Activity
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/** The app's start: launched from its manifest, as a launcher would. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensMainActivityWithItsActionsAndAsksForStorage() {
        val app = RuntimeEnvironment.getApplication()
        // The running application must be the one that MyApplication.INSTANCE points to, because
        // other code reads the app through that field.
        assertSame(app, MyApplication.INSTANCE)

        // The activity class is taken from the manifest's launcher entry rather than named
        // directly, so a wrong launcher entry makes the test fail.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        assertEquals(MainActivity::class.java, activity.javaClass)
        for (id in listOf(ResourceIds.btnShowNotification, ResourceIds.btnGallery, ResourceIds.btnRecordVideo)) {
            assertNotNull(activity.findViewById<CardView>(id))
        }
        val menu = RoboMenu(activity)
        // The rate item exists only after the activity fills a menu, so the test passes one in by
        // hand.
        activity.onCreateOptionsMenu(menu)
        assertNotNull(menu.findItem(R.id.action_bar_rate))
        val request = shadowOf(activity).lastRequestedPermission
        // Startup must ask for storage alone, with request code 2.
        assertEquals(2, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
    }
}
