/*
 * Base RecyclerView adapter backed by a mutable list that uses a single layout unless a subclass
 * overrides getLayoutId. Subclasses supply the holders, which receive items that may be null.
 */
package com.tortabex.takescreenshot.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseListAdapter<T>(private var items: MutableList<T>,
                                  private var layoutResId: Int) : RecyclerView.Adapter<BaseViewHolder<T>>() {

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        // getItem returns null for an out-of-range position, so bind must handle null.
        val item = getItem(position)
        holder.bind(item)
    }

    /**
     * Override this to inflate a different layout for each viewType.
     */
    protected open fun getLayoutId(viewType: Int): Int {
        return layoutResId
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
        val view = LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false)
        return createViewHolder(view, viewType)
    }

    abstract fun createViewHolder(view: View, viewType: Int): BaseViewHolder<T>

    fun getItem(position: Int): T? {
        return if (position in 0 until items.size) items[position] else null
    }

    fun replaceItems(data: Collection<T>) {
        // Changes the list passed to the constructor in place, so any other holder of that list
        // sees the new contents. The refresh then redraws every row.
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }
}
