/*
 * Follows a screen recording from start to finish. The record card opens ScreenRecordActivity,
 * which asks for capture. A granted result starts BackgroundVideoRecorder, which draws into a
 * virtual display named "screenrecord". Destroying the service releases the display, stops the
 * projection and scans an MP4 in the downloads directory. A refused grant, and the storage request
 * made before any of this, are also covered.
 */
package com.tortabex.takescreenshot

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.view.Surface
import androidx.cardview.widget.CardView
import com.tortabex.takescreenshot.service.BackgroundVideoRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Screen recording, from the main screen's record action to the recorder's stop. */
@RunWith(RobolectricTestRunner::class)
class ScreenRecordTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Set by openRecordScreen so that each test can answer the same capture request intent.
     */
    private lateinit var captureRequest: Intent

    private fun openRecordScreen(): ScreenRecordActivity {
        // Storage is granted first, so the record card starts ScreenRecordActivity directly
        // instead of asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<CardView>(ResourceIds.btnRecordVideo).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ScreenRecordActivity::class.java.name, started.component!!.className)
        assertTrue(main.isFinishing)
        val activity = Robolectric.buildActivity(ScreenRecordActivity::class.java, started).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The record screen must ask for capture with request code 637 as soon as it opens.
        assertEquals(637, request.requestCode)
        captureRequest = request.intent
        return activity
    }

    @Test
    fun grantedCaptureRecordsTheScreenUntilTheServiceStops() {
        val activity = openRecordScreen()
        val projection = mock(MediaProjection::class.java)
        val display = mock(VirtualDisplay::class.java)
        // The projection must hand back a display mock so that its release can be verified when
        // the service is destroyed.
        `when`(projection.createVirtualDisplay(any(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
            .thenReturn(display)
        // The manager is swapped on the activity's field before the result arrives, because the
        // result handler gets the projection from it.
        activity.mediaProjectionManager = mock(MediaProjectionManager::class.java)
        val grant = Intent()
        // The projection is returned only for RESULT_OK with this exact grant intent.
        `when`(activity.mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, grant)).thenReturn(projection)

        shadowOf(activity).receiveResult(captureRequest, Activity.RESULT_OK, grant)

        // After starting the service, the record screen closes itself.
        assertTrue(activity.isFinishing)
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(BackgroundVideoRecorder::class.java.name, serviceIntent.component!!.className)
        // The service runs from the very intent the activity started it with, so any extras that
        // intent carries reach the recorder.
        val controller = Robolectric.buildService(BackgroundVideoRecorder::class.java, serviceIntent).create().startCommand(0, 1)
        verify(projection).createVirtualDisplay(eq("screenrecord"), anyInt(), anyInt(), anyInt(), anyInt(), any(Surface::class.java), any(), any())
        // The foreground notification's tap intent must open MainActivity on gallery tab 1.
        val tap = shadowOf(shadowOf(controller.get()).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(1, tap.getIntExtra("key_open_gallery_tab", 0))

        // Destroying the service is what stops the recording and runs every release checked below.
        controller.destroy()

        verify(display).release()
        verify(projection).stop()
        // The shared projection held by the application is cleared, so a later recording has to
        // ask for a new one.
        assertNull(MyApplication.INSTANCE.mediaProjection)
        // Exactly one path must have been scanned, and it must be the recorded video.
        val video = File(ShadowMediaScannerConnection.getSavedPaths().single())
        assertEquals(AppDirectories.getDownloadsDirectory(), video.parentFile)
        assertTrue(video.name.endsWith(".mp4"))
    }

    @Test
    fun refusedCaptureShowsPermissionDeniedAndFinishes() {
        val activity = openRecordScreen()

        shadowOf(activity).receiveResult(captureRequest, Activity.RESULT_CANCELED, null)

        // A refused capture shows the permission-denied toast, finishes the screen and starts no
        // service.
        assertEquals(app.getString(R.string.label_permission_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * Without storage granted, the record card first asks for it with request code 3. It opens the
     * recorder only once that request is granted.
     */
    @Test
    fun recordActionAsksForStorageAndOpensTheRecorderAfterTheGrant() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<CardView>(ResourceIds.btnRecordVideo).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(3, request.requestCode)
        // Clears anything started so far, so the checks below see only what follows each
        // permission result.
        shadowOf(main).clearNextStartedActivities()

        // A denied result must start nothing.
        main.onRequestPermissionsResult(3, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(main).nextStartedActivity)

        main.onRequestPermissionsResult(3, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(ScreenRecordActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
