/*
 * Posts one ongoing notification under id 101 with two actions, Capture, which opens
 * CaptureScreenActivity, and Close, which opens MainActivity. Tapping the notification body also
 * opens CaptureScreenActivity. On API 26 and above a high-importance channel is created first.
 * Below that level there is no channel, and the compat manager posts the notification instead.
 * cancelNotification removes the notification by the same id.
 */
package com.tortabex.takescreenshot.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.tortabex.takescreenshot.CaptureScreenActivity
import com.tortabex.takescreenshot.MainActivity
import com.tortabex.takescreenshot.R

object NotificationHelper {

    fun cancelNotification(context: Context) {
        val notifyMgr = NotificationManagerCompat.from(context)
        // The id must match the 101 used in showNotification, or the notification stays up.
        notifyMgr.cancel(101)
    }

    fun createChannel(context: Context): NotificationManager? {
        // Channels exist only from API 26 on, and a null return tells showNotification to use the
        // compat manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null
        }
        val name = context.getString(R.string.app_name)
        // The id "screen_capture" must match the one passed to NotificationCompat.Builder, or the
        // notification is not shown on API 26 and above.
        val channel = NotificationChannel(
                "screen_capture",
                "TakeScreenShot",
                NotificationManager.IMPORTANCE_HIGH)
        // The app name becomes the channel description, while the channel's visible name stays
        // fixed.
        channel.description = name
        val notifyMgr = context.getSystemService(NotificationManager::class.java)
        notifyMgr.createNotificationChannel(channel)

        return notifyMgr
    }

    fun showNotification(context: Context) {
        val notificationManager: NotificationManager? = createChannel(context)

        val captureIntent = Intent(context, CaptureScreenActivity::class.java)
        captureIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The same PendingIntent serves both the body tap and the Capture action.
        val pendingIntent = PendingIntent.getActivity(context, 0, captureIntent, 0)

        val closeIntent = Intent(context, MainActivity::class.java)
        closeIntent.putExtra("key_open_gallery_tab", 0)
        closeIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 1 differs from the 0 used for the capture PendingIntent.
        val closePendingIntent = PendingIntent.getActivity(context, 1,
            closeIntent, 0)

        val notificationBuilder = NotificationCompat.Builder(context, "screen_capture")

        notificationBuilder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.label_take_screen_shot))
            .setContentText(context.getString(R.string.label_click_notification))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_main_camera,
                context.getString(R.string.label_capture), pendingIntent)
            .addAction(R.drawable.btn_close,
                context.getString(R.string.label_close), closePendingIntent)

        val notification = notificationBuilder.build()
        // Ongoing and no-clear flags stop the user from swiping the notification away, so it
        // remains until something cancels id 101.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR

        if (notificationManager != null) {
            notificationManager.notify(101, notification)
        } else {
            val notifyMgr = NotificationManagerCompat.from(context)
            notifyMgr.notify(101, notification)
        }
    }

}
