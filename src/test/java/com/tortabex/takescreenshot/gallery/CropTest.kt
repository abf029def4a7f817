/*
 * Drives a crop from the gallery through the cropper library's activity and back. Two pictures are
 * set up before each test. The crop menu item starts CropImageActivity for 1.jpg. That activity's
 * result is then passed back to the gallery, which either adds the cropped picture to its list or
 * leaves the list as it was.
 */
package com.tortabex.takescreenshot.gallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.tortabex.takescreenshot.AppDirectories
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** Cropping a picture, from the gallery's crop menu item to the new picture in the list. */
@RunWith(RobolectricTestRunner::class)
class CropTest {

    private lateinit var gallery: GalleryActivity

    @Before
    fun openGalleryWithTwoPictures() {
        // Storage is granted before the gallery opens, so it lists the pictures right away instead
        // of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        File(AppDirectories.getPicturesDirectory(), "1.jpg").writeText("first")
        File(AppDirectories.getPicturesDirectory(), "2.jpg").writeText("second")
        gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
    }

    /**
     * Selects crop, checks that the request targets 1.jpg, and builds the crop activity from that
     * same request intent. The request is returned so the result can be matched back to it.
     */
    private fun cropResult(): Pair<Intent, Activity> {
        gallery.onOptionsItemSelected(RoboMenuItem(R.id.action_crop))
        val request = shadowOf(gallery).nextStartedActivityForResult
        assertEquals(File(AppDirectories.getPicturesDirectory(), "1.jpg").absolutePath, request.intent.data!!.path)
        return request.intent to Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
    }

    /**
     * Counts rows in the gallery's image list as its adapter reports them.
     */
    private fun listedImages() = gallery.findViewById<RecyclerView>(ResourceIds.rvImages).adapter!!.itemCount

    @Test
    fun cropAddsTheCroppedPictureToTheList() {
        val (request, crop) = cropResult()
        val menu = RoboMenu(crop)
        crop.onCreateOptionsMenu(menu)
        // The first item of the crop activity's own menu is used to confirm the crop.
        crop.onOptionsItemSelected(menu.getItem(0))

        // The crop activity's result code and data are passed back to the gallery as the answer to
        // its original request.
        shadowOf(gallery).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // Idling lets the gallery's reload, posted to the main looper, run before counting.
        shadowOf(Looper.getMainLooper()).idle()

        // Two original pictures plus the cropped one make three files on disk and three rows.
        assertEquals(3, AppDirectories.getPicturesDirectory().listFiles()!!.size)
        assertEquals(3, listedImages())
    }

    @Test
    fun cancelledCropAddsNothing() {
        val (request, crop) = cropResult()
        // Going back leaves the crop activity with RESULT_CANCELED, so the gallery must keep its
        // two rows.
        crop.onBackPressed()

        shadowOf(gallery).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).resultCode)
        assertEquals(2, listedImages())
    }
}
