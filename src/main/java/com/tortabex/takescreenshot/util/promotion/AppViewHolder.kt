/*
 * Binds one promoted app into its card: title, description, an icon loaded by Glide, and a nested
 * horizontal list of screenshots fed by ImageAdapter.
 */
package com.tortabex.takescreenshot.util.promotion

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tortabex.takescreenshot.R

class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun loadData(appInfo: AppInfo) {
        itemView.findViewById<TextView>(R.id.tvTitle).text = appInfo.name
        itemView.findViewById<TextView>(R.id.tvMessage).text = appInfo.text
        Glide.with(itemView.context).load(appInfo.icon).into(itemView.findViewById<ImageView>(R.id.ivIcon))

        // A fresh layout manager and ImageAdapter are set on every bind, so a recycled card never
        // keeps the previous app's images.
        itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)

        itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = ImageAdapter(appInfo.image)
        itemView.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
    }

}
