/*
 * Loads one image URL into the item's view with Glide, and skips the load if the item view is not
 * an ImageView.
 */
package com.tortabex.takescreenshot.util.promotion

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun loadImage(url: String) {
        val imageView = itemView as? ImageView
        if (imageView != null) {
            Glide.with(imageView.context).load(url).into(imageView)
        }
    }
}
