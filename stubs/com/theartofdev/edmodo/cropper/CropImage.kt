// Stand-in for android-image-cropper's CropImage (no registry here serves com.theartofdev.edmodo:android-image-cropper):
// only the members that the app calls, written from its callers.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /** The result that CropImageActivity returned: the cropped picture's Uri. */
    fun getActivityResult(data: Intent?) = ActivityResult(data!!.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT)!!)

    class ActivityBuilder(private val uri: Uri) {
        fun start(context: Context, fragment: Fragment) {
            // Sends only the Uri, as intent data and with no crop options, unlike the library.
            val intent = Intent(context, CropImageActivity::class.java).setData(uri)
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri)
}
