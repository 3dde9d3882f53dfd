/*
 * Shows each PublicTopicInfo as a row with the topic name and its post count, and opens
 * TopicActivity with that topic's fields when the row is tapped. MultiType calls
 * onCreateViewHolder to inflate a row and look up its two text views once, then calls
 * onBindViewHolder for each item to fill them and attach the click handler.
 */
package com.zenbetix.friend.me.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.entity.PublicTopicInfo
import com.zenbetix.friend.me.TopicActivity

import me.drakeet.multitype.ItemViewBinder

class TopicAdapter : ItemViewBinder<PublicTopicInfo, TopicAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: PublicTopicInfo) {
        holder.tv_name.text = item.topic
        holder.tv_value.text = item.topic_num + "帖子"

        // The listener is set again on every bind, so a recycled row always opens the topic it now
        // shows.
        holder.itemView.setOnClickListener {
            //跳入话题详情页
            val intent = Intent(it.context, TopicActivity::class.java)
            intent.putExtra("topic", item.topic)
            // The id travels under the key "topid", not "topic_id", so TopicActivity must read
            // that exact key.
            intent.putExtra("topid", item.topic_id)
            intent.putExtra("topic_synopsis", item.topic_synopsis)
            intent.putExtra("topic_num", item.topic_num)
            it.context.startActivity(intent)

        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root =
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_topic, parent, false)
        return ViewHolder(root)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_value: TextView = itemView.findViewById(R.id.tv_value)
    }


}
