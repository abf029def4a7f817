/*
 * Home screen that routes the user to the notification shortcut, the gallery or screen recording.
 * The recording route first goes through checkRecordPermission, and the system's answer comes back
 * through onRequestPermissionsResult. The activity is an EventBus subscriber between onCreate and
 * onDestroy, and a GalleryClosedEvent may prompt a rating dialog. An incoming
 * "key_open_gallery_tab" extra is forwarded so the gallery opens directly.
 */
package com.tortabex.takescreenshot

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.tortabex.takescreenshot.util.NotificationHelper
import com.tortabex.takescreenshot.ads.manager.AdManager
import com.tortabex.takescreenshot.common.onMainScreenOpened
import com.tortabex.takescreenshot.rate.RateUsHelper
import com.tortabex.takescreenshot.gallery.GalleryActivity
import com.tortabex.takescreenshot.gallery.GalleryClosedEvent
import com.tortabex.takescreenshot.util.promotion.RemoteConfigManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This registration is paired with the unregister in onDestroy. EventBus throws if the
        // same subscriber is registered twice.
        EventBus.getDefault().register(this)
        checkStoragePermission()

        val btnShowNotification = findViewById<CardView>(ResourceIds.btnShowNotification)
        btnShowNotification.setOnClickListener {
            NotificationHelper.showNotification(this)
            // Closes the home screen once the notification is posted.
            finish()
        }

        val btnGallery = findViewById<CardView>(ResourceIds.btnGallery)
        btnGallery.setOnClickListener {
            startActivity(Intent(this, GalleryActivity::class.java))
        }

        val btnRecord = findViewById<CardView>(ResourceIds.btnRecordVideo)
        btnRecord.setOnClickListener {
            // The recording screen starts at once if permission is already held, and otherwise
            // only after the user grants it in the permission result.
            checkRecordPermission()
        }

        val adsContainer = findViewById<RelativeLayout>(ResourceIds.adsContainer)
        AdManager.instance.loadBanner(adsContainer)

        onMainScreenOpened()

        // The extra is copied only when present, so the default of 0 is never used here.
        if (intent.hasExtra("key_open_gallery_tab")) {
            val galleryIntent = Intent(this, GalleryActivity::class.java)
            galleryIntent.putExtra("key_open_gallery_tab", intent.getIntExtra("key_open_gallery_tab", 0))
            startActivity(galleryIntent)
        }
    }

    /**
     * Called from the permission helpers when storage access is held or granted.
     */
    fun onCaptureGranted() {
        // Storage permission granted; nothing further to set up here
    }

    fun startScreenRecord () {
        startActivity(Intent(this, ScreenRecordActivity::class.java))
        // Finishing removes the home screen from the back stack while recording is set up.
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onGalleryExit(eventGalleryExit: GalleryClosedEvent) {
        RateUsHelper.INSTANCE.maybeShowRateDialog(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
        permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // handlePermissionsResult matches request code 2 (storage) or 3 (recording) and continues
        // only when every result is granted.
        handlePermissionsResult(requestCode, grantResults)
    }

    override fun onBackPressed() {
        // Try to show promotion popup with remote config
        RemoteConfigManager.INSTANCE.promotionManager?.showDialog(this){
            this.finish()
        } ?:finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Returning true marks the item as handled, so the superclass is not consulted.
            R.id.action_bar_rate -> {

                RateUsHelper.INSTANCE.showRateDialog(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
