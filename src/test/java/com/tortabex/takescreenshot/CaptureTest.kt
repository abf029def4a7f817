package com.tortabex.takescreenshot

import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Looper
import androidx.cardview.widget.CardView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

/** The capture notification and the screenshot that its Capture action takes. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationButtonPostsTheCaptureNotificationAndClosesTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<CardView>(ResourceIds.btnShowNotification).performClick()

        assertTrue(main.isFinishing)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101)
        assertEquals(app.getString(R.string.label_take_screen_shot), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.label_click_notification), shadowOf(notification).contentText)
        val (capture, close) = notification.actions.toList()
        assertEquals(app.getString(R.string.label_capture), capture.title)
        assertEquals(CaptureScreenActivity::class.java.name, shadowOf(capture.actionIntent).savedIntent.component!!.className)
        assertEquals(app.getString(R.string.label_close), close.title)
        val closeIntent = shadowOf(close.actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, closeIntent.component!!.className)
        assertTrue(closeIntent.hasExtra("key_open_gallery_tab"))
    }

    @Test
    fun captureScreenAsksForCaptureAndSavesTheScreenshot() {
        val activity = Robolectric.buildActivity(CaptureScreenActivity::class.java).setup().get()
        assertEquals(1, shadowOf(activity).nextStartedActivityForResult.requestCode)

        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val before = AppDirectories.getPicturesDirectory().listFiles()!!.size
        activity.saveScreenshot(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888))
        shadowOf(Looper.getMainLooper()).idle()

        val saved = AppDirectories.getPicturesDirectory().listFiles()!!
        assertEquals(before + 1, saved.size)
        assertTrue(saved.single().length() > 0)
        assertEquals(saved.single().absolutePath, ShadowMediaScannerConnection.getSavedPaths().single())
    }
}
