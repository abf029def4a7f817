/*
 * Covers the capture flow in two halves. The main screen posts a notification whose Capture action
 * opens CaptureScreenActivity. Once the user grants capture, that screen mirrors the display onto
 * a surface, turns the first frame into a PNG and closes. The helper fakes the projection service
 * and makes the background work run inline, so a posted frame is fully handled by the time the
 * looper goes idle.
 */
package com.tortabex.takescreenshot

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.view.Surface
import androidx.cardview.widget.CardView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.InlineExecutorService
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowPausedAsyncTask

/** The capture notification and the screenshot that its Capture action takes. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationButtonPostsTheCaptureNotificationAndClosesTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tapping the notification card should post notification 101 and then finish the main
        // screen.
        main.findViewById<CardView>(ResourceIds.btnShowNotification).performClick()

        assertTrue(main.isFinishing)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101)
        assertEquals(app.getString(R.string.label_take_screen_shot), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.label_click_notification), shadowOf(notification).contentText)
        // The first action is Capture and the second is Close. Close reopens MainActivity with the
        // gallery-tab extra set.
        val (capture, close) = notification.actions.toList()
        assertEquals(app.getString(R.string.label_capture), capture.title)
        assertEquals(CaptureScreenActivity::class.java.name, shadowOf(capture.actionIntent).savedIntent.component!!.className)
        assertEquals(app.getString(R.string.label_close), close.title)
        val closeIntent = shadowOf(close.actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, closeIntent.component!!.className)
        assertTrue(closeIntent.hasExtra("key_open_gallery_tab"))
    }

    /** Opens the capture screen and grants its request; returns it and the surface that the screen is mirrored onto. */
    private fun grantCapture(): Pair<CaptureScreenActivity, Surface> {
        // Trampoline schedulers run RxJava computation and io work on the calling thread, so a
        // frame is saved before the next assertion runs.
        RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // AsyncTask work also runs inline, for the same reason.
        ShadowPausedAsyncTask.overrideExecutor(InlineExecutorService())
        val activity = Robolectric.buildActivity(CaptureScreenActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The screen must ask for capture permission with request code 1 as soon as it opens.
        assertEquals(1, request.requestCode)
        val manager = mock(MediaProjectionManager::class.java)
        val projection = mock(MediaProjection::class.java)
        val grant = Intent()
        // The mock returns the projection only for RESULT_OK together with this exact grant
        // intent; any other pair gets null.
        `when`(manager.getMediaProjection(Activity.RESULT_OK, grant)).thenReturn(projection)
        // Installing the mock on the activity's own base context means the activity's
        // MEDIA_PROJECTION_SERVICE lookup returns it.
        Shadow.extract<ShadowContextImpl>(activity.baseContext).setSystemService(Context.MEDIA_PROJECTION_SERVICE, manager)

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, grant)
        // Idling the main looper lets the activity finish handling the result and create its
        // virtual display.
        shadowOf(Looper.getMainLooper()).idle()

        val surface = ArgumentCaptor.forClass(Surface::class.java)
        // The surface passed to createVirtualDisplay is what the screen is mirrored onto, so
        // posting to it stands in for a display frame.
        verify(projection).createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(), surface.capture(), any(), any())
        return activity to surface.value
    }

    /**
     * Locks and posts one empty canvas to push a single frame through the surface, then idles so
     * the frame callback runs.
     */
    private fun postFrame(surface: Surface) {
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Native graphics give the frame real pixel planes, so it can be read and encoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun grantedCaptureSavesTheFrameAsPngReleasesTheReaderAndCloses() {
        val (activity, screen) = grantCapture()
        postFrame(screen)

        // Exactly one file must be in the pictures directory, and it must be a non-empty PNG.
        val saved = AppDirectories.getPicturesDirectory().listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        assertTrue(saved.length() > 0)
        // The saved path must also be passed to the media scanner.
        assertEquals(saved.absolutePath, ShadowMediaScannerConnection.getSavedPaths().single())
        // The surface becomes invalid once its owner is released, which is how the test sees that
        // the reader was freed.
        assertFalse(screen.isValid)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun captureScreenClosesWhenTheFrameCannotBeReadOrCaptureIsRefused() {
        val refused = Robolectric.buildActivity(CaptureScreenActivity::class.java).setup().get()
        // A cancelled result carries no data intent, and the screen must still close.
        shadowOf(refused).receiveResult(shadowOf(refused).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(refused.isFinishing)

        // Robolectric's legacy graphics give the frame no pixel planes, so reading it fails
        val (activity, screen) = grantCapture()
        postFrame(screen)
        // When the frame cannot be read, nothing is written, yet the screen still finishes.
        assertEquals(0, AppDirectories.getPicturesDirectory().listFiles()!!.size)
        assertTrue(activity.isFinishing)
    }
}
