/*
 * Lists files as rows, writing each file's name and absolute path into two text views; the items
 * and the row layout id are handed to BaseListAdapter, and this class only supplies the view
 * holder.
 */
package com.tortabex.takescreenshot.gallery.video

import android.view.View
import android.widget.TextView
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.ResourceIds
import com.tortabex.takescreenshot.base.BaseListAdapter
import com.tortabex.takescreenshot.base.BaseViewHolder
import java.io.File

class VideoAdapter(
        list: MutableList<File> = mutableListOf()
) : BaseListAdapter<File>(list, R.layout.item_video) {

    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<File> = VideoViewHolder(view)

    inner class VideoViewHolder(view: View) : BaseViewHolder<File>(view) {
        override fun bind(item: File?) {
            // A null item sets nothing, so the row keeps whatever text it already had.
            item?.apply {
                itemView.findViewById<TextView>(ResourceIds.tvName).text = name
                itemView.findViewById<TextView>(ResourceIds.tvPath).text = absolutePath
            }
        }
    }

}
