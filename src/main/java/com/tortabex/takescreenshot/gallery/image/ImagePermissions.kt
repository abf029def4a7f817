/*
 * Gates loading of the image gallery on storage write permission: it either loads at once or asks
 * the system. The result callback loads only when the request code matches and every permission
 * was granted.
 */
package com.tortabex.takescreenshot.gallery.image

import android.Manifest
import permissions.dispatcher.PermissionUtils

private const val requestCode = 1
private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun ImageGalleryFragment.loadImagesWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *permissions)) {
        loadImages()
    } else {
        requestPermissions(permissions, requestCode)
    }
}

fun ImageGalleryFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Fully qualified because the parameter named requestCode hides the file-level constant.
    if (requestCode == com.tortabex.takescreenshot.gallery.image.requestCode && PermissionUtils.verifyPermissions(*grantResults))
        loadImages()
}
