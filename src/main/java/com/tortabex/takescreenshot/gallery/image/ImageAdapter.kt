/*
 * Turns each image file path into a list row by having Glide load the path into the row's image
 * view; the item list and the row layout id are handed to BaseListAdapter, and this class only
 * supplies the view holder.
 */
package com.tortabex.takescreenshot.gallery.image

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.tortabex.takescreenshot.R
import com.tortabex.takescreenshot.ResourceIds
import com.tortabex.takescreenshot.base.BaseListAdapter
import com.tortabex.takescreenshot.base.BaseViewHolder

class ImageAdapter(
    list: MutableList<String> = mutableListOf()
) : BaseListAdapter<String>(list, R.layout.item_image) {

    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<String> = ImageViewHolder(view)

    inner class ImageViewHolder(view: View) : BaseViewHolder<String>(view) {
        override fun bind(item: String?) {
            Glide.with(context).load(item).into(itemView.findViewById<ImageView>(ResourceIds.ivImage))
        }
    }

}
