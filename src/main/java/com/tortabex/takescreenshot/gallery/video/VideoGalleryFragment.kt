/*
 * Shows the files of the downloads directory as a vertical list. onViewCreated builds the list and
 * starts the storage check in VideoPermissions. That check calls loadVideos at once, or later from
 * onRequestPermissionsResult once the system grants permission.
 */
package com.tortabex.takescreenshot.gallery.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tortabex.takescreenshot.AppDirectories
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.ResourceIds

class VideoGalleryFragment : Fragment() {

    /**
     * Assigned in onViewCreated and used by loadVideos.
     */
    lateinit var adapter: VideoAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvVideos = view.findViewById<RecyclerView>(ResourceIds.rvVideos)
        adapter = VideoAdapter()

        rvVideos.layoutManager = LinearLayoutManager(context)
        rvVideos.adapter = adapter
        rvVideos.setHasFixedSize(true)

        loadVideosWithPermissionCheck()
    }

    fun loadVideos() {
        // A null listing from a missing or unreadable directory skips the update. Otherwise the
        // files are sorted by path name and replace all items in the adapter.
        AppDirectories.getDownloadsDirectory().listFiles()?.apply {
            sort()
            adapter.replaceItems(toList())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Resolves to the two-argument extension in VideoPermissions, not to this member.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
