/*
 * Gates loading of the downloads list on storage write permission: it either loads directly or
 * asks the system. The result callback loads only when the request code matches and every
 * permission was granted.
 */
package com.tortabex.takescreenshot.gallery.video

import android.Manifest
import permissions.dispatcher.PermissionUtils

private const val requestCode = 4
private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun VideoGalleryFragment.loadVideosWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *permissions)) {
        loadVideos()
    } else {
        requestPermissions(permissions, requestCode)
    }
}

fun VideoGalleryFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Fully qualified because the parameter named requestCode hides the file-level constant.
    if (requestCode == com.tortabex.takescreenshot.gallery.video.requestCode && PermissionUtils.verifyPermissions(*grantResults))
        loadVideos()
}
