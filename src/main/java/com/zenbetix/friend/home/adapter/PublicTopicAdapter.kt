/*
 * Shows topics with their post counts in a RecyclerView. update replaces the whole backing list
 * and redraws every row. Rows of type 0 get a gray count, and a tap on the row goes to
 * onItemClick. Rows of any other type get a teal count that goes to onAddClick when tapped, and
 * taps on the rest of the row do nothing.
 */
package com.zenbetix.friend.home.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.entity.PublicTopicInfo

class PublicTopicAdapter : RecyclerView.Adapter<PublicTopicAdapter.ViewHolder>() {

    /**
     * Callers are expected to change the contents through update so that the view is told to
     * redraw.
     */
    val list = ArrayList<PublicTopicInfo>()

    var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(value: PublicTopicInfo)
        fun onAddClick(value: PublicTopicInfo)
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var tv_name: TextView? = view.findViewById(R.id.tv_name)
        var tv_value: TextView? = view.findViewById(R.id.tv_value)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(
            inflater.inflate(
                R.layout.adapter_public_topic,
                parent,
                false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = list[position]
        holder.tv_name?.setText(info.topic)
        // For example, a topic_num of 12 is shown as "12帖子".
        holder.tv_value?.setText(info.topic_num.toString() + "帖子")
        if (info.type == 0) {
            holder.tv_value?.setTextColor(Color.parseColor("#999999"))
            // A recycled holder may still carry a non-zero row's add listener.
            holder.tv_value?.setOnClickListener(null)
        } else {
            holder.tv_value?.setTextColor(Color.parseColor("#ff36c2bc"))
            holder.tv_value?.setOnClickListener { onItemClickListener?.onAddClick(info) }
        }
        // The type is checked again inside the row listener, so only type-0 rows answer row taps.
        holder.view.setOnClickListener { if (info.type == 0) {onItemClickListener?.onItemClick(info) } }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Copies the given items into list and then rebinds every row, because notifyDataSetChanged
     * gives no finer change detail.
     */
    fun update(datas: List<PublicTopicInfo>) {
        list.clear()
        list.addAll(datas)
        notifyDataSetChanged()
    }

}
