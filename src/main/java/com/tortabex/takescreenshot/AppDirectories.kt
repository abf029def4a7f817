/*
 * Resolves a "Screen Capture" folder inside the shared public Pictures or Downloads directory.
 * Each getter creates its folder on demand before returning it, and both getters use the one
 * folder name.
 */
package com.tortabex.takescreenshot

import android.os.Environment
import java.io.File

object AppDirectories {
    private var folderName = "Screen Capture"

    /**
     * Get application pictures directory
     * @return screenshot directory
     */
    fun getPicturesDirectory(): File {
        val picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val appFolder = File(picturesFolder, folderName)
        // mkdirs also creates any missing parent folders. Its result is not checked, so the File
        // is returned whether or not creation succeeded.
        if (!appFolder.exists()) {
            appFolder.mkdirs()
        }
        return appFolder
    }

    /**
     * Get application downloads directory
     */
    fun getDownloadsDirectory(): File {
        val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val appFolder = File(downloadsFolder, folderName)
        if (!appFolder.exists()) {
            appFolder.mkdirs()
        }
        return appFolder
    }
}
