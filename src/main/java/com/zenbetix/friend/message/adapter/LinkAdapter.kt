/*
 * Binds one LinkInfo like-notification row, showing the liker's avatar, name, a label with the
 * formatted like_time, and a preview of the liked post. The preview is the post's first picture
 * when picture1 is set, otherwise its text. Tapping the row opens HomeDetailActivity for that
 * content_id, and ViewHolder caches the row's views.
 */
package com.zenbetix.friend.message.adapter

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenbetix.friend.R
import com.zenbetix.friend.entity.LinkInfo
import com.zenbetix.friend.home.HomeDetailActivity
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.TimeHelp
import me.drakeet.multitype.ItemViewBinder

class LinkAdapter : ItemViewBinder<LinkInfo, LinkAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: LinkInfo) {
        ImageUtil.setImageUser(holder.iv_pic, item.user_img)
        holder.tv_name.text = item.user_name

        // An empty like_time is normalised to null, which shows no time.
        if (TextUtils.isEmpty(item.like_time))
            // This writes back into the item itself, so the LinkInfo keeps null for later binds.
            // For example, a like_time of "" becomes null, and the label becomes "赞了你 " with a
            // trailing space.
            item.like_time = null
        val timeFormat = item.like_time?.let { TimeHelp.format(it.toLong()) } ?: ""
        holder.tv_link.text = "赞了你 $timeFormat"
        holder.tv_content.text = item.content

        // Text and image share the preview slot, so a post with a picture shows no content text.
        // Both visibilities are set on every bind because rows are recycled.
        if (!TextUtils.isEmpty(item.picture1)) {
            ImageUtil.setImage(holder.iv_dynamic, item.picture1)
            holder.iv_dynamic.visibility = View.VISIBLE
            holder.tv_content.visibility = View.GONE
        } else {
            holder.iv_dynamic.visibility = View.GONE
            holder.tv_content.visibility = View.VISIBLE
        }

        // The listener is reset on every bind so it uses the current item's content_id.
        holder.itemView.setOnClickListener {
            val intent = Intent(it.context, HomeDetailActivity::class.java)
            intent.putExtra("content_id", item.content_id)
            it.context.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        // The view is inflated with the parent's params but left unattached for RecyclerView to
        // attach.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_link, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_pic: ImageView = itemView.findViewById(R.id.iv_pic)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_link: TextView = itemView.findViewById(R.id.tv_link)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)
        val iv_dynamic: ImageView = itemView.findViewById(R.id.iv_dynamic)
    }
}
