/*
 * Takes a single screenshot through the media projection API. startCapture opens the system
 * consent screen, and the host activity must pass that result to handleResult, which keeps the
 * granted Intent only on success. capture then builds a projection from the stored Intent and
 * mirrors the display's real size into a one-image ImageReader through a virtual display. On the
 * first frame the listener stops the projection, converts the frame to a Bitmap in the background
 * and hands it to the callback, while ProjectionCallback releases the display when the projection
 * stops. Because the constructor is private, every caller shares the one stored Intent through
 * instance.
 */
package com.tortabex.takescreenshot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.AsyncTask
import android.util.Log
import android.view.WindowManager

class ScreenCapturer private constructor() {

    /**
     * Holds the consent result from handleResult. It is null until consent is granted, and also
     * after a denied or cancelled request, which makes capture return false.
     */
    private var projectionIntent: Intent? = null

    fun startCapture(activity: Activity, requestCode: Int) {
        val projectionManager = activity
            .getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The result arrives in the activity's onActivityResult under requestCode, and it must be
        // forwarded to handleResult before capture can work.
        activity.startActivityForResult(
            projectionManager.createScreenCaptureIntent(),
            requestCode
        )
    }

    fun handleResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            projectionIntent = data
        } else {
            projectionIntent = null
        }
    }

    /**
     * Returns false without calling the callback when no consent is stored or no projection can be
     * made. Returns true once capture is set up, and the Bitmap, or null on failure, arrives later
     * through the callback.
     */
    fun capture(context: Context, callback: (Bitmap?) -> Unit): Boolean {
        if (projectionIntent == null) {
            return false
        }

        val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, projectionIntent!!) ?: return false
        val density = context.resources.displayMetrics.densityDpi
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        // The real size includes system bars, so the capture covers the full physical screen
        // rather than just the app window.
        windowManager.defaultDisplay.getRealSize(size)

        val width = size.x
        val height = size.y

        // A buffer of one image is enough because the listener takes a single frame and then
        // closes the reader.
        val imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        val virtualDisplay = mediaProjection.createVirtualDisplay(displayName,
                width, height, density, displayFlags, imageReader.surface, null, null)

        imageReader.setOnImageAvailableListener(ImageAvailableListener(mediaProjection, width, height, callback), null)
        // Registered so that stopping the projection in the listener also tears down the virtual
        // display and the frame listener.
        mediaProjection.registerCallback(ProjectionCallback(virtualDisplay, imageReader, mediaProjection), null)

        return true
    }

    private class ImageAvailableListener(
        private val projection: MediaProjection,
        private val width: Int,
        private val height: Int,
        private val callback: (Bitmap?) -> Unit
    ) : ImageReader.OnImageAvailableListener {

        override fun onImageAvailable(reader: ImageReader) {
            Log.e("AppLog", "onImageAvailable")
            // Stopping first means no further frames are produced, and it triggers
            // ProjectionCallback.onStop.
            projection.stop()
            object : AsyncTask<Void, Void, Bitmap?>() {
                override fun doInBackground(vararg params: Void): Bitmap? {
                    var image: Image? = null
                    try {
                        image = reader.acquireLatestImage()
                        if (image != null) {
                            val planes = image.planes
                            val buffer = planes[0].buffer
                            val pixelStride = planes[0].pixelStride
                            val rowStride = planes[0].rowStride
                            // Rows can be wider than the image. For example, width 1080,
                            // pixelStride 4 and rowStride 4352 give rowPadding 32, so the
                            // temporary bitmap is 1080 + 32/4 = 1088 pixels wide and is then
                            // cropped back to 1080.
                            val rowPadding = rowStride - pixelStride * width

                            // create bitmap
                            val bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride,
                                height, Bitmap.Config.ARGB_8888)
                            bitmap.copyPixelsFromBuffer(buffer)
                            return Bitmap.createBitmap(bitmap, 0, 0, width, height)
                        }
                    } catch (e: Exception) {
                        Log.e("AppLog", "Could not read the captured screen", e)
                    } finally {
                        // Both the image and the reader are closed on every path, so this reader
                        // can never deliver another frame.
                        image?.close()
                        reader.close()
                    }

                    return null
                }

                // Runs on the main thread, so the callback receives the Bitmap, or null on any
                // failure, there.
                override fun onPostExecute(bitmap: Bitmap?) {
                    super.onPostExecute(bitmap)
                    Log.e("AppLog", "Got bitmap?${bitmap != null}")
                    callback(bitmap)
                }
            }.execute()
        }
    }

    private class ProjectionCallback(
        private val display: VirtualDisplay?,
        private val reader: ImageReader,
        private val projection: MediaProjection
    ) : MediaProjection.Callback() {

        /**
         * Releases the display only when one was created, and detaches the frame listener and this
         * callback so the projection holds no more references to them.
         */
        override fun onStop() {
            super.onStop()
            if (display != null) {
                display.release()
            }
            reader.setOnImageAvailableListener(null, null)
            projection.unregisterCallback(this)
        }
    }

    companion object {
        private var displayName = "screencap"
        /**
         * OWN_CONTENT_ONLY combined with PUBLIC is passed to every virtual display that capture
         * creates.
         */
        private var displayFlags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
        val instance: ScreenCapturer = ScreenCapturer()
    }
}
