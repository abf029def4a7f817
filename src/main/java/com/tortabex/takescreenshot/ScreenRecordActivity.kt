/*
 * Asks the user for screen-capture consent as soon as it is created. On approval, it stores the
 * MediaProjection on the application singleton and starts the BackgroundVideoRecorder service. On
 * refusal, it shows a toast. Either way the activity closes, unless no projection is returned.
 */
package com.tortabex.takescreenshot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.LogUtils
import com.tortabex.takescreenshot.service.BackgroundVideoRecorder

class ScreenRecordActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the consent request, and reading it earlier throws.
     */
    lateinit var mediaProjectionManager: MediaProjectionManager
    /**
     * Matched in onActivityResult to recognise this activity's consent reply.
     */
    private val screenRecordRequestCode = 637

    private fun requestRecordScreenPermission() {
        LogUtils.e("requestRecordScreenPermission")
        // Use Intent to request permission
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), screenRecordRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == screenRecordRequestCode && resultCode == Activity.RESULT_OK) {
            // data is asserted non-null, so a null intent here throws.
            MyApplication.INSTANCE.mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data!!)
            if (MyApplication.INSTANCE.mediaProjection == null) {
                // Returns without starting the service or finishing the activity.
                return
            }
            // The projection is stored before the service starts, so the service can read it from
            // the singleton.
            startService(Intent(this, BackgroundVideoRecorder::class.java))
            finish()
        } else {
            LogUtils.e("failed!!!")
            Toast.makeText(this, getString(R.string.label_permission_denied), Toast.LENGTH_SHORT).show()  // Hiển thị Toast

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_screen)
        mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                as MediaProjectionManager
        // Issued in every onCreate, so each new instance of the activity prompts again.
        requestRecordScreenPermission()
    }
}
