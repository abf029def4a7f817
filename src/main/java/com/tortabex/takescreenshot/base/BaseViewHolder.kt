/*
 * Base holder that keeps its item view's context and binds an item that may be null.
 */
package com.tortabex.takescreenshot.base

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val context: Context = itemView.context

    abstract fun bind(item: T?)
}
