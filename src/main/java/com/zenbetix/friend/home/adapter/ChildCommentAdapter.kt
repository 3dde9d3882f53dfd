/*
 * Binds one child reply of a comment into a list row showing the avatar, name, reply text and
 * formatted time. Tapping the row reports the item and its current position to an optional
 * listener. Tapping the avatar opens PrivateActivity with that reply's user_id as the "userId"
 * extra.
 */
package com.zenbetix.friend.home.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.home.model.ChildModel
import com.zenbetix.friend.me.PrivateActivity
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.TimeHelp

import me.drakeet.multitype.ItemViewBinder

class ChildCommentAdapter : ItemViewBinder<ChildModel, ChildCommentAdapter.ViewHolder>() {
    interface OnItemClickListener {
        fun onClick(item: ChildModel, position: Int)
    }

    /**
     * Optional; while it is null, row taps do nothing.
     */
    var onItemClickListener: OnItemClickListener? = null
    /**
     * Exposed to Java callers under the name setListener.
     */
    @JvmName("setListener") fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) { this.onItemClickListener = onItemClickListener }
    override fun onBindViewHolder(holder: ViewHolder, item: ChildModel) {
        // A null avatar is replaced with an empty string on the item itself, so the non-null
        // assertion on the next line cannot throw.
        if (item.user_img == null) {
            item.user_img = ""
        }
        ImageUtil.setImageUser(holder.iv_pic, item.user_img!!)
        holder.tv_name.text = item.user_name
        // When is_reply_first is "1" the reply text is shown alone. Any other value, null
        // included, prefixes it with b_user_name.
        if (item.is_reply_first == "1") {
            holder.tv_content.text = item.reply_text
        } else {
            holder.tv_content.text = "回复 ${item.b_user_name}：${item.reply_text}"
        }
        // reply_time is parsed with toLong, so non-numeric text throws NumberFormatException. A
        // null time sets the text to null.
        holder.tv_time.text = item.reply_time?.let { TimeHelp.format(it.toLong()) }
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, so it reflects moves since binding; it
            // can be NO_POSITION (-1) while the row is being removed.
            onItemClickListener?.onClick(item, holder.absoluteAdapterPosition)
        }
        holder.iv_pic.setOnClickListener {
            val intent = Intent(it.context, PrivateActivity::class.java)
            intent.putExtra("userId", item.user_id)
            it.context.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.comment_child_item, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_pic = itemView.findViewById<ImageView>(R.id.iv_pic)
        val tv_name = itemView.findViewById<TextView>(R.id.tv_name)
        val tv_time = itemView.findViewById<TextView>(R.id.tv_time)
        val tv_content = itemView.findViewById<TextView>(R.id.tv_content)
    }
}
