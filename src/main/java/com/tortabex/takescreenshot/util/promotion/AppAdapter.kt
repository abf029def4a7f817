/*
 * Supplies one card per promoted app to the dialog's horizontal list, inflating each card from the
 * app-detail layout and handing its AppInfo to AppViewHolder for binding.
 */
package com.tortabex.takescreenshot.util.promotion

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.tortabex.takescreenshot.R

class AppAdapter(val list: List<AppInfo>) : RecyclerView.Adapter<AppViewHolder>() {
    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.loadData(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.promotion_app_detail, parent, false)
        val layoutParams = view.layoutParams
        // Card width is four fifths of the screen, and multiplying before dividing keeps integer
        // precision, so a 1080 px screen gives 864 px.
        layoutParams.width = ScreenUtils.getScreenWidth() * 4 / 5
        view.layoutParams = layoutParams

        return AppViewHolder(view)
    }

}
