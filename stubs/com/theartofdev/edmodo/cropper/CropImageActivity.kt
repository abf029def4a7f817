// Stand-in for android-image-cropper's crop activity (no registry here serves com.theartofdev.edmodo:android-image-cropper):
// shows the picture; its crop action cuts it to the crop window, the picture inset by a tenth on each side,
// writes the result as a JPEG in the cache directory and returns its Uri. Back returns RESULT_CANCELED.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream

class CropImageActivity : AppCompatActivity() {

    private lateinit var bitmap: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bitmap = contentResolver.openInputStream(intent.data!!)!!.use { BitmapFactory.decodeStream(it) }
        setContentView(ImageView(this).apply { setImageBitmap(bitmap) })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, CROP_ITEM_ID, Menu.NONE, "Crop").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != CROP_ITEM_ID) return super.onOptionsItemSelected(item)
        val left = bitmap.width / 10
        val top = bitmap.height / 10
        val cropped = Bitmap.createBitmap(bitmap, left, top, bitmap.width - 2 * left, bitmap.height - 2 * top)
        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // In an extra, not the data: a file Uri in a result intent is refused as exposed
        setResult(Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file)))
        finish()
        return true
    }

    private companion object {
        const val CROP_ITEM_ID = 1
    }
}
