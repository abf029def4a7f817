/*
 * Shows a two-tab gallery of captured images and recorded videos in a ViewPager and shows the crop
 * menu action only while the images tab is selected. onCreate builds the pager, loads a banner,
 * may load an interstitial, cancels the app notification and stops the background recorder
 * service. Crop taps and the screen's destruction are posted on the default EventBus, so
 * subscribers elsewhere can react without holding a reference to this activity.
 */
package com.tortabex.takescreenshot.gallery

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.ResourceIds
import com.tortabex.takescreenshot.ads.manager.AdManager
import com.tortabex.takescreenshot.util.AdsConfig
import com.tortabex.takescreenshot.util.NotificationHelper
import com.tortabex.takescreenshot.gallery.image.CropMenuItemClickedEvent
import com.tortabex.takescreenshot.gallery.image.ImageGalleryFragment
import com.tortabex.takescreenshot.gallery.video.VideoGalleryFragment
import com.tortabex.takescreenshot.service.BackgroundVideoRecorder
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList

class GalleryActivity : AppCompatActivity() {
    /**
     * Assigned in onCreateOptionsMenu and null until then, so the page listener uses safe calls
     * and does nothing if a page is selected before the menu exists.
     */
    var cropMenuItem: MenuItem? = null
        private set

    private fun setupViewPager() {
        val fragments = ArrayList<Fragment>()
        val titles = ArrayList<String>()
        // Each title is added next to its fragment so both lists stay aligned. The order fixes the
        // indexes: images are 0 and videos are 1, which the crop-visibility checks and the tab
        // extra depend on.
        fragments.add(ImageGalleryFragment()).run { titles.add(getString(R.string.tab_captured_images)) }
        fragments.add(VideoGalleryFragment()).run { titles.add(getString(R.string.tab_recorded_videos)) }

        val adapter = GalleryPagerAdapter(supportFragmentManager, fragments, titles)
        val vpGallery = findViewById<ViewPager>(ResourceIds.vpGallery)
        val tlTabs = findViewById<TabLayout>(ResourceIds.tlTabs)

        vpGallery.adapter = adapter
        tlTabs.setupWithViewPager(vpGallery)
        vpGallery.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                // The crop action only applies to the images tab
                cropMenuItem?.isVisible = position == 0
            }
        })

        // The extra picks the starting tab by index, e.g. 1 opens the videos tab. Without the
        // extra, the pager stays on its first page.
        if (intent.hasExtra("key_open_gallery_tab")) {
            vpGallery.currentItem = intent.getIntExtra("key_open_gallery_tab", 0)
        }
    }

    private fun showAdIfReady() {
        // An interstitial is loaded only when ads are enabled and AdManager reports its previous
        // ad as expired.
        if (AdsConfig.isAdsEnabled() && AdManager.instance.isAdExpired()) {
            AdManager.instance.loadInterstitial(this)
        }
    }

    /**
     * The toolbar Up arrow acts exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(getString(R.string.label))
        setupViewPager()
        AdManager.instance.loadBanner(findViewById<RelativeLayout>(ResourceIds.adsContainer))
        NotificationHelper.cancelNotification(this)

        showAdIfReady()
        stopService(Intent(this, BackgroundVideoRecorder::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.crop_menu, menu)
        cropMenuItem = menu?.findItem(R.id.action_crop)
        // The menu may be built after a page is already showing, so visibility is set from the
        // current page here rather than waiting for the next page change.
        cropMenuItem?.isVisible = findViewById<ViewPager>(ResourceIds.vpGallery).currentItem == 0
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_crop) {
            // The activity does not crop anything itself. Subscribers to CropMenuItemClickedEvent
            // handle it, and returning true marks the tap as consumed.
            EventBus.getDefault().post(CropMenuItemClickedEvent())
            return true
        } else return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted after super.onDestroy, once this screen is finished.
        EventBus.getDefault().post(GalleryClosedEvent())
    }
}
