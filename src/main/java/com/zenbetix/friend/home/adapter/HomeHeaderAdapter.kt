/*
 * Fills a header row for one HomeInfo post in a multitype list: its text fields, avatar, comment
 * count and a nested grid of its pictures. The grid's column count and width depend on how many
 * pictures the post has. Every bind resets the nested RecyclerView's decoration, layout manager,
 * width and adapter, because a recycled holder still has the previous post's setup. Tapping the
 * avatar opens PrivateActivity for the poster's user id.
 */
package com.zenbetix.friend.home.adapter

import android.content.Intent
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.dynamic.adapter.ImageAdapter
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.me.PrivateActivity
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.TimeHelp

import me.drakeet.multitype.ItemViewBinder

class HomeHeaderAdapter : ItemViewBinder<HomeInfo, HomeHeaderAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: HomeInfo) {
        holder.tv_content.text = item.content
        // The time is formatted only when present; a null public_time leaves the field with null
        // text.
        holder.tv_time.text = item.public_time?.let { TimeHelp.format(it.toLong()) }
        holder.tv_userName.text = item.user_name
        ImageUtil.setImageUser(holder.iv_pic, item.user_img)
        // A recycled holder keeps the decoration from its last bind, so it is cleared first to
        // stop the top spacing from being added again on each rebind.
        for (i in 0 until holder.recyclerView.itemDecorationCount) {
            //移除之前的所有ItemDecoration
            holder.recyclerView.removeItemDecorationAt(i)
        }
        // One picture gets a single column, exactly four get a 2x2 grid, and any other count uses
        // three columns.
        var spanCount = 3
        when (item.picture_2.size) {
            1 -> {
                spanCount = 1
            }
            4 -> {
                spanCount = 2
            }
        }
        holder.recyclerView.addItemDecoration(
            SpaceItemDecoration(
                (holder.recyclerView.resources.getDimensionPixelSize(R.dimen.dynamic_grid_buttom)),
                spanCount
            )
        )
        holder.recyclerView.layoutManager =
            GridLayoutManager(holder.recyclerView.context, spanCount)
        val screenWidth = holder.recyclerView.resources.displayMetrics.widthPixels
        val gridSpacing = (holder.recyclerView.resources.getDimensionPixelSize(R.dimen.dynamic_grid_jianju))
        // A cell is one third of the usable width. With two columns the grid is narrowed to two
        // cells: a 1080 px screen with 60 px spacing gives 340, so the grid is 680 wide. Otherwise
        // the grid fills its parent.
        var gridWidth = (screenWidth - gridSpacing) / 3
        gridWidth = if (spanCount == 2) gridWidth * 2 else RecyclerView.LayoutParams.MATCH_PARENT
        holder.recyclerView.layoutParams.width = gridWidth
        holder.recyclerView.adapter = ImageAdapter(item.picture_2)
        // A missing count is written back into the item as "0", so later binds see the stored
        // value.
        if (item.comment_num == null)
            item.comment_num = "0"
        holder.tv_comment_count.text = "评论${item.comment_num}"

        holder.iv_pic.setOnClickListener {
            val i = Intent(it.context, PrivateActivity::class.java)
            i.putExtra("userId",item.user_id)
            it.context.startActivity(i)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerview)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val iv_pic: ImageView = itemView.findViewById(R.id.iv_pic)
        val tv_userName: TextView = itemView.findViewById(R.id.tv_userName)
        val tv_comment_count: TextView = itemView.findViewById(R.id.tv_comment_count)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.home_detail_header, parent, false)
        return ViewHolder(root)
    }

    /**
     * Adds top spacing to every cell below the first row. With mSpanCount 3, positions 0 to 2 get
     * no offset and position 3 onward get space.
     */
    inner class SpaceItemDecoration(
        private val space: Int,
        val mSpanCount: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            //第一行以外的条目在顶部留出间距
            if (parent.getChildLayoutPosition(view)  >= mSpanCount) {
                outRect.top = space
            }

        }
    }
}
