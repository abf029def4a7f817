/*
 * Records the screen to an MP4 file while the service runs in the foreground. onStartCommand sizes
 * a MediaRecorder to the real display, points a virtual display that mirrors the shared media
 * projection on MyApplication.INSTANCE at the recorder's surface, and starts recording. It keeps
 * the recorder, the display and the file in fields. onDestroy reads those fields to finish the
 * file and release everything, stops and clears the shared projection, and then has the media
 * scanner index the file.
 */
package com.tortabex.takescreenshot.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.os.IBinder
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import com.tortabex.takescreenshot.AppDirectories
import com.tortabex.takescreenshot.MainActivity
import com.tortabex.takescreenshot.MyApplication
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.util.NotificationHelper
import java.io.File

/**
 * Records the screen through the granted media projection into the downloads directory.
 */
class BackgroundVideoRecorder : Service() {

    /**
     * These stay null until onStartCommand finishes its setup, and onDestroy skips the matching
     * cleanup for any that are still null.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var videoFile: File? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotes the service to the foreground first, before the slower recorder setup, with
        // notification id 102.
        startForeground(102, buildNotification())

        // getRealSize counts the system bars, so the video covers the full physical screen and not
        // just the app area.
        val size = Point()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        val density = resources.displayMetrics.densityDpi
        val file = File(AppDirectories.getDownloadsDirectory(), "${System.currentTimeMillis()}.mp4")

        // MediaRecorder needs this order: source, then output format, then encoder and its
        // parameters, then prepare.
        val recorder = MediaRecorder().apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(size.x, size.y)
            setVideoFrameRate(30)
            // 5 * 1024 * 1024 gives 5,242,880 bits per second.
            setVideoEncodingBitRate(5 * 1024 * 1024)
            setOutputFile(file.absolutePath)
            prepare()
        }
        // The recorder's surface can be used only after prepare, so the virtual display is created
        // here, and recording starts once it has a target.
        virtualDisplay = MyApplication.INSTANCE.mediaProjection?.createVirtualDisplay("screenrecord",
                size.x, size.y, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null)
        recorder.start()

        mediaRecorder = recorder
        videoFile = file
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        NotificationHelper.createChannel(this)
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("key_open_gallery_tab", 1)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        return NotificationCompat.Builder(this, "screen_capture")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.label_recording))
            .setContentText(getString(R.string.label_click_recording))
            .setContentIntent(PendingIntent.getActivity(this, 2, intent, 0))
            .build()
    }

    override fun onDestroy() {
        mediaRecorder?.apply {
            try {
                stop()
            } catch (e: RuntimeException) {
                // Stopped before any frame was recorded: the file holds no video
                videoFile?.delete()
            }
            release()
        }
        virtualDisplay?.release()
        // Clearing the shared field after stop means other code no longer sees this projection.
        MyApplication.INSTANCE.mediaProjection?.stop()
        MyApplication.INSTANCE.mediaProjection = null
        videoFile?.let {
            MediaScannerConnection.scanFile(applicationContext, arrayOf(it.absolutePath), null, null)
        }
        super.onDestroy()
    }
}
