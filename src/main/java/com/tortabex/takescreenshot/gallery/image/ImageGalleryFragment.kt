/*
 * Shows the pictures directory as a horizontal pager with one image per page and lets the user
 * crop the image on screen. onViewCreated builds the list and then loads files through the check
 * in ImagePermissions, which calls loadImages once storage permission is held or granted. A
 * CropMenuItemClickedEvent from EventBus opens the cropper for the visible image. The cropper's
 * result comes back in onActivityResult, is copied into the pictures directory under a new name,
 * and the list reloads. EventBus registration lasts from onCreate to onDestroy.
 */
package com.tortabex.takescreenshot.gallery.image

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.tortabex.takescreenshot.AppDirectories
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.ResourceIds
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ImageGalleryFragment : Fragment() {

    /**
     * Assigned in onViewCreated and read by loadImages and the crop handler.
     */
    lateinit var adapter: ImageAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var rvImages: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with unregister in onDestroy; registering is what lets EventBus deliver events to
        // the @Subscribe method below.
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvImages = view.findViewById(ResourceIds.rvImages)
        adapter = ImageAdapter()
        // The crop handler treats the first visible item as the current page, which relies on this
        // horizontal layout and the snap helper.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        rvImages.layoutManager = layoutManager
        rvImages.adapter = adapter
        rvImages.setHasFixedSize(true)

        // Attaches a snap helper to the image list
        PagerSnapHelper().attachToRecyclerView(rvImages)

        // Loads at once if permission is already held; otherwise it requests permission, and
        // loading happens from onRequestPermissionsResult.
        loadImagesWithPermissionCheck()
    }

    fun loadImages() {
        val items: MutableList<String> = mutableListOf()

        // listFiles returns null when the directory is missing or unreadable, and then the whole
        // block is skipped and the adapter keeps its old items.
        AppDirectories.getPicturesDirectory().listFiles()?.apply {
            // Sorting uses File's natural ordering, which compares path names.
            sort()
            forEach {
                items.add(it.absolutePath)
            }

            // An empty directory still replaces the list with an empty one.
            adapter.replaceItems(items)

            // Moves the list back to the first image
            if (adapter.itemCount > 0)
                rvImages.scrollToPosition(0)
        }
    }

    /**
     * No threadMode is given, so EventBus uses its default and calls this on the thread that
     * posted the event.
     */
    @Subscribe
    fun onCropMenuItemClicked(event: CropMenuItemClickedEvent) {
        // Crops the image at the position reported by the layout manager
        adapter.getItem(layoutManager.findFirstVisibleItemPosition())?.let {
            // Passing this fragment sends the crop result to this fragment's onActivityResult;
            // when getItem yields null, no crop activity starts.
            CropImage
                    .activity(Uri.fromFile(File(it)))
                    .start(context!!, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled crops and results for other request codes are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            val result = CropImage.getActivityResult(data)
            val resultUri = result.uri

            // The output is copied, not moved, under a name taken from the current time in
            // milliseconds, so each crop adds a new file and the original stays.
            FileUtils.copy(resultUri.path, "${AppDirectories.getPicturesDirectory().absolutePath}/${System.currentTimeMillis()}.jpg")
            // Reloads through the permission check so the new file appears in the list.
            loadImagesWithPermissionCheck()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Resolves to the two-argument extension in ImagePermissions, not to this three-argument
        // member.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
