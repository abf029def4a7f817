/*
 * Takes one screenshot and saves it as a PNG. onCreate asks ScreenCapturer to start a capture with
 * request code 1. onActivityResult hands the granted result back to it, waits 500 ms, and then
 * calls capture on the main thread. The capture callback writes a non-null bitmap to a
 * timestamp-named file in the pictures folder on an IO thread, then media-scans it on the main
 * thread. The activity finishes once the callback runs, or at once if the request was refused or
 * cancelled.
 */
package com.tortabex.takescreenshot

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

class CaptureScreenActivity : AppCompatActivity() {

    private val captureRequestCode = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == captureRequestCode && resultCode == Activity.RESULT_OK)
        {
            ScreenCapturer.instance.handleResult(resultCode, data)

            // handleResult must run before capture is called, and the timer keeps the two apart by
            // 500 ms. The timer's emitted tick is passed to takeScreenShot, which ignores it.
            Observable.timer(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(::takeScreenShot)
                    .subscribe()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_screen)
        ScreenCapturer.instance.startCapture(this, captureRequestCode)
    }


    private fun takeScreenShot(tick: Long) {

        // finish runs even when the bitmap is null, so a failed capture closes the activity
        // without a toast or a file.
        val callback: (Bitmap?)-> Unit = {
            LogUtils.e("Screen is captured successfully!!")
            if (it != null) {
                ToastUtils.showShort(getString(R.string.mess_capture_success))
                saveScreenshot(it)
            }
            finish()
        }
        ScreenCapturer.instance.capture(this, callback)
    }


    fun saveScreenshot(bmp: Bitmap) {
        val folderPath = AppDirectories.getPicturesDirectory()
        val time = System.currentTimeMillis()
        // The name is the current epoch milliseconds plus ".png", so two saves in the same
        // millisecond would share a file.
        val fileName =  time.toString() + ".png"
        val file = File(folderPath, fileName)
        // Because of subscribeOn(io), doOnSubscribe, and with it the PNG write, runs on an IO
        // thread before the single item is emitted. The scan in doOnNext therefore starts only
        // after the write returns.
        Observable.just(1)
                .doOnSubscribe {
                    writePngFile(file, bmp)
                }
                .subscribeOn(Schedulers.io()) // Run on IO thread
                .observeOn(AndroidSchedulers.mainThread()) // Switch to main thread
                .doOnNext {
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(file.absolutePath), null, null)
                }
                .subscribe()
    }

    /**
     * The quality argument of 100 has no effect for lossless PNG. Errors are printed, not
     * rethrown, so the media scan still runs after a failed write.
     */
    private fun writePngFile(file: File, bmp: Bitmap) {
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }



}
