/*
 * Binds a list row showing item.textTip. A tap on the row passes the row's adapter position and
 * its ChildLoadMoreBean to the registered onLoadMore listener.
 */
package com.zenbetix.friend.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.home.model.ChildLoadMoreBean

import me.drakeet.multitype.ItemViewBinder

class ChildLoadMoreAdapter : ItemViewBinder<ChildLoadMoreBean, ChildLoadMoreAdapter.ViewHolder>() {
    interface onLoadMore {
        /***
         * @param position 当前commentbean位置
         * @param childLoadMoreBean 当前的ChildLoadMoreBean
         */
        fun onLoadMore(position: Int, childLoadMoreBean: ChildLoadMoreBean)
    }

    /**
     * Must be set through setOnLoadMoreInterface before any row is tapped; otherwise the click
     * throws UninitializedPropertyAccessException.
     */
    lateinit var onLoadMoreInterface: onLoadMore
    @JvmName("setListener") fun setOnLoadMoreInterface(onLoadMoreInterface: onLoadMore) { this.onLoadMoreInterface = onLoadMoreInterface }
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.child_more_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: ChildLoadMoreBean) {
        holder.tv_more.text = item.textTip
        holder.itemView.setOnClickListener {
            // The position is read at click time and can be NO_POSITION (-1) if the row has left
            // the adapter.
            onLoadMoreInterface.onLoadMore(holder.adapterPosition, item)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_more = itemView.findViewById<TextView>(R.id.tv_more)
    }
}
