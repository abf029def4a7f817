/*
 * Feeds image URLs into a horizontal RecyclerView, building a bare ImageView for each item in code
 * rather than from a layout, and letting ViewHolder load the URL.
 */
package com.tortabex.takescreenshot.util.promotion

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class ImageAdapter(val list: List<String>) : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.loadImage(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val imageView = ImageView(parent.context)
        // Width wraps the loaded image while height fills the row; the 5 px side margins are raw
        // pixels, not density units.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
        )
        layoutParams.leftMargin = 5
        layoutParams.rightMargin = 5
        imageView.layoutParams = layoutParams

        return ViewHolder(imageView)
    }
}
