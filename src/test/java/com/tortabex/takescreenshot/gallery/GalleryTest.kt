/*
 * Exercises GalleryActivity through its views and fragments. Opening it from the main screen shows
 * two tabs, an image list of absolute paths and a video list of files, cancels the capture
 * notification and stops the recorder service. An intent extra picks the starting tab, and the
 * crop item follows the current page. Without storage, each tab's fragment loads only after its
 * own permission result.
 */
package com.tortabex.takescreenshot.gallery

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.tortabex.takescreenshot.AppDirectories
import com.tortabex.takescreenshot.MainActivity
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.ResourceIds
import com.tortabex.takescreenshot.base.BaseListAdapter
import com.tortabex.takescreenshot.service.BackgroundVideoRecorder
import com.tortabex.takescreenshot.util.NotificationHelper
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
import org.robolectric.fakes.RoboMenu
import java.io.File

/** The gallery: its two tabs, what each lists, the tab to open, the crop item and the storage permission. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds and sets up the gallery from the given intent; a plain one opens the default tab.
     */
    private fun open(intent: Intent = Intent(app, GalleryActivity::class.java)): GalleryActivity =
        Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()

    private fun GalleryActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Reads every adapter position back through getItem. The unchecked cast means T must match
     * what the list really holds: String paths for images, File objects for videos.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.items() = (adapter as BaseListAdapter<T>).let { a -> (0 until a.itemCount).map { a.getItem(it) } }

    @Test
    fun mainScreenOpensTheGalleryWithBothListsAndCancelsTheNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // b.jpg is written before a.jpg, and the list is expected in the reverse of that order.
        val pictures = listOf("b.jpg", "a.jpg").map { File(AppDirectories.getPicturesDirectory(), it).apply { writeText(it) } }
        val video = File(AppDirectories.getDownloadsDirectory(), "1.mp4").apply { writeText("video") }
        // The notification is posted first, so the test can check that opening the gallery cancels
        // it.
        NotificationHelper.showNotification(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<CardView>(ResourceIds.btnGallery).performClick()

        // The gallery is built from the intent the main screen started, so any extras that intent
        // carries apply.
        val gallery = open(shadowOf(main).nextStartedActivity)

        val tabs = gallery.findViewById<TabLayout>(ResourceIds.tlTabs)
        assertEquals(listOf(R.string.tab_captured_images, R.string.tab_recorded_videos).map { app.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // With no tab extra, the gallery opens on the images tab.
        assertEquals(0, gallery.findViewById<ViewPager>(ResourceIds.vpGallery).currentItem)
        assertEquals(pictures.reversed().map { it.absolutePath }, gallery.list(ResourceIds.rvImages).items<String>())
        val videos = gallery.list(ResourceIds.rvVideos)
        assertEquals(listOf(video), videos.items<File>())
        // The first video row shows the file's name and its absolute path.
        val row = videos.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(video.name, row.findViewById<TextView>(ResourceIds.tvName).text.toString())
        assertEquals(video.absolutePath, row.findViewById<TextView>(ResourceIds.tvPath).text.toString())
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101))
        // Opening the gallery also stops the background recorder service.
        assertEquals(BackgroundVideoRecorder::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun openGalleryTabExtraSelectsTheTabAndCropIsOnlyOnImages() {
        // Extra value 1 opens the videos tab.
        val gallery = open(Intent(app, GalleryActivity::class.java).putExtra("key_open_gallery_tab", 1))
        val pager = gallery.findViewById<ViewPager>(ResourceIds.vpGallery)
        assertEquals(1, pager.currentItem)

        // The crop item exists only after the menu is built. It is hidden on the videos page and
        // visible on the images page, and it follows each page change.
        gallery.onCreateOptionsMenu(RoboMenu(gallery))
        assertFalse(gallery.cropMenuItem!!.isVisible)
        pager.currentItem = 0
        assertTrue(gallery.cropMenuItem!!.isVisible)
        pager.currentItem = 1
        assertFalse(gallery.cropMenuItem!!.isVisible)
    }

    @Test
    fun withoutStorageEachTabAsksAndLoadsAfterTheGrant() {
        File(AppDirectories.getPicturesDirectory(), "a.jpg").writeText("a")
        File(AppDirectories.getDownloadsDirectory(), "1.mp4").writeText("v")
        val gallery = open()
        // No permission was granted, so opening the gallery asks for storage and both lists start
        // empty.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(gallery).lastRequestedPermission.requestedPermissions.single())
        // This assumes the fragment manager holds the images fragment first and the videos
        // fragment second.
        val (images, videos) = gallery.supportFragmentManager.fragments
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        assertEquals(0, gallery.list(ResourceIds.rvImages).adapter!!.itemCount)
        assertEquals(0, gallery.list(ResourceIds.rvVideos).adapter!!.itemCount)

        // Request code 4 on the images fragment changes nothing, so each fragment answers only its
        // own code: 1 for images and 4 for videos.
        images.onRequestPermissionsResult(4, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), granted)
        assertEquals(0, gallery.list(ResourceIds.rvImages).adapter!!.itemCount)
        images.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), granted)
        videos.onRequestPermissionsResult(4, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), granted)
        // Idling lets the loads posted after each grant finish before the counts are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, gallery.list(ResourceIds.rvImages).adapter!!.itemCount)
        assertEquals(1, gallery.list(ResourceIds.rvVideos).adapter!!.itemCount)
    }
}
