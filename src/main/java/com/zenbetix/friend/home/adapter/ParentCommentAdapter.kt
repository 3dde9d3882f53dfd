/*
 * Binds each CommentInfo to a comment_parent_item row in a multitype list, filling in the avatar,
 * name, reply text and formatted reply time. Tapping the row passes the item and its current
 * adapter position to the optional listener. Tapping the avatar opens PrivateActivity for that
 * comment's user.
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
import com.zenbetix.friend.entity.CommentInfo
import com.zenbetix.friend.me.PrivateActivity
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.TimeHelp

import me.drakeet.multitype.ItemViewBinder

class ParentCommentAdapter : ItemViewBinder<CommentInfo, ParentCommentAdapter.ViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    /**
     * The property already produces a JVM setter with this name and signature, so this function is
     * renamed to setListener to avoid the clash.
     */
    @JvmName("setListener") fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) { this.onItemClickListener = onItemClickListener }

    override fun onBindViewHolder(holder: ViewHolder, item: CommentInfo) {
        // A null avatar is replaced on the item itself, so the non-null assertion below cannot
        // throw.
        if (item.user_img == null) {
            item.user_img = ""
        }
        ImageUtil.setImageUser(holder.iv_pic, item.user_img!!)
        holder.tv_name.text = item.user_name
        holder.tv_content.text = item.reply_text
        // When reply_time is null, the time text is left empty.
        holder.tv_time.text = item.reply_time?.toLong()?.let { TimeHelp.format(it) }
        holder.itemView.setOnClickListener {
            onItemClickListener?.apply {
                // The position is read at tap time rather than bind time.
                onClick(
                    item,
                    holder.absoluteAdapterPosition
                )
            }
        }
        holder.iv_pic.setOnClickListener {
            val context = it.context
            val intent = Intent(context, PrivateActivity::class.java)
            intent.putExtra("userId", item.user_id)
            it.context.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.comment_parent_item, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_pic: ImageView = itemView.findViewById(R.id.iv_pic)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)
    }

    interface OnItemClickListener {
        fun onClick(item: CommentInfo, position: Int)
    }
}
