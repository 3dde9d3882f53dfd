/*
 * Shows picked image paths as square thumbnails, and an entry with an empty path is drawn as the
 * add button. Tapping the add slot requests permissions and starts a picker for the remaining
 * quota. Tapping a delete badge removes that path from the list the caller passed in and restores
 * the add slot. The quota is 3 for type 2 or 3 and 9 otherwise.
 */
package com.zenbetix.friend.home.adapter

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenbetix.friend.R
import com.zenbetix.friend.util.TakephotoUtils

class PublicAdapter(images: ArrayList<String>, val type: Int) :
    RecyclerView.Adapter<PublicAdapter.ViewHolder>() {
    /**
     * This is the same object as the constructor argument, so removals made here are visible to
     * the caller.
     */
    val list: ArrayList<String> = images

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.activity_public_image_item, parent, false)
        )
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 设置宽高一样
        val width: Int = holder.image.resources.displayMetrics.widthPixels
        val size: Int =
            (width - holder.image.resources.getDimensionPixelSize(R.dimen.dynamic_grid_jianju)) / 3
        // With integer math, a width of 1080, spacing of 30 and grid of 12 give size (1080-30)/3 =
        // 350 and length 350 - 12 + 12/3 = 342 pixels.
        val length: Int =
            size - holder.image.resources.getDimensionPixelSize(R.dimen.dynamic_grid) + holder.image.resources.getDimensionPixelSize(
                R.dimen.dynamic_grid
            ) / 3
        val layoutParams = holder.image.layoutParams
        layoutParams.height = length
        layoutParams.width = length
        holder.image.layoutParams = layoutParams
        val path = list[position]
        // 记录图片路径，点击时据此判断是否为添加按钮
        holder.image.setTag(R.id.add_pic, path)
        // The delete badge keeps the position from bind time, and the delete listener removes the
        // entry at that position.
        holder.iv_delete.setTag(position)
        if (TextUtils.isEmpty(path)) {
            holder.image.setImageResource(R.mipmap.icon_add_jieban)
            holder.iv_delete.visibility = View.GONE
        } else {
            Glide.with(holder.image).asBitmap().load("file://$path").into(holder.image)
            holder.iv_delete.visibility = View.VISIBLE
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val iv_delete: ImageView = view.findViewById(R.id.iv_delete)

        //点击添加图片
        val onClick = image.setOnClickListener {
            // The listener is set once per holder, so it reads the most recently bound path from
            // the tag instead of capturing it.
            var path = it.getTag(R.id.add_pic) as String?

            if (!TextUtils.isEmpty(path)) {
                // 已有图片时不操作
                return@setOnClickListener
            }
            //校验动态权限
            TakephotoUtils.getPermissions(
                it.context as FragmentActivity,
                object : TakephotoUtils.PermissionsListener {
                    override fun accept(granted: Boolean) {
                        if (!granted) return
                        // The pick count excludes the add slot, so max - pickedCount is the number
                        // of images still allowed.
                        var pickedCount = list.size
                        if (list.contains("")) {
                            //判断是否有添加图标
                            pickedCount--
                        }
                        var max = 9
                        if (type == 2 || type == 3) max = 3
                        // For a type other than 2 or 3 with paths ["a", "b", ""], pickedCount is
                        // 2, so up to 7 more images may be chosen.
                        TakephotoUtils.take(image.context as Activity, max - pickedCount)
                    }
                })
        }

        // 点击删除图片
        val deleteClick = iv_delete.setOnClickListener {
            // The add slot is appended again only if it is missing, and the list is refreshed only
            // when its size is below the quota.
            val index = it.tag as Int
            list.removeAt(index)
            var max = 9
            if (type == 2 || type == 3) max = 3
            if (list.size < max) {
                if (!list.contains("")) {
                    list.add("")
                }
                notifyDataSetChanged()
            }
        }
    }
}
