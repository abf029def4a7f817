package com.tortabex.takescreenshot

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * These codes must differ so handlePermissionsResult can tell the two flows apart.
 */
private val storagePermissionRequestCode = 2
private val recordPermissionRequestCode = 3
private val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE)
/**
 * Recording is gated on the same storage permission as capture.
 */
private val recordPermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE)


/**
 * Check storage permission.
 */
fun MainActivity.checkStoragePermission() {
    // When already granted, no system prompt is shown and the callback runs at once.
    if (PermissionUtils.hasSelfPermissions(this, *storagePermissions)) {
        onCaptureGranted()
    } else {
        // Do not have permissions, request them now
        ActivityCompat.requestPermissions(this, storagePermissions,
                storagePermissionRequestCode)
    }
}

/**
 * Check record permission.
 */
fun MainActivity.checkRecordPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *recordPermissions)) {
        startScreenRecord()
    } else {
        // Do not have permissions, request them now
        ActivityCompat.requestPermissions(this, recordPermissions,
                recordPermissionRequestCode)
    }
}


/**
 * Handle permissions result function.
 *
 * @param requestCode   the request code
 * @param grantResults  the grant results
 */
fun MainActivity.handlePermissionsResult(requestCode: Int,
        grantResults: IntArray) {
    when (requestCode) {
        storagePermissionRequestCode -> {
            // Check if the permissions was denied or not
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onCaptureGranted()
            }
        }

        recordPermissionRequestCode -> {
            // Check if the permissions was denied or not
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startScreenRecord()
            }
        }
    }
}
