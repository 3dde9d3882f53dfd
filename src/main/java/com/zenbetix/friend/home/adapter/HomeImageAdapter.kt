/*
 * Sizes and loads a post's pictures in a RecyclerView. A lone picture is fitted, keeping its
 * aspect ratio, into fixed dp limits, while several pictures each get the same square cell derived
 * from the screen width. Sizing is redone on every bind by changing the ImageView's layout params
 * before the image is loaded. Each holder keeps the whole picture list, so a tap can open
 * ImageBrowseActivity at that picture.
 */
package com.zenbetix.friend.home.adapter

import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.common.ImageBrowseActivity
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.util.ImageUtil

class HomeImageAdapter(val picList: List<HomeInfo.Picture>) :
    RecyclerView.Adapter<HomeImageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.adapter_image, parent, false)
        return ViewHolder(root, picList)
    }

    override fun getItemCount(): Int {
        return picList?.size ?: 0
    }

    //对图片控件进行宽高适应
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val screenWidth = holder.image.resources.displayMetrics.widthPixels
        var layoutParams: ViewGroup.LayoutParams = holder.image.layoutParams
        // The case is chosen by list size, not by position; with one picture only position 0 is
        // ever bound.
        if (picList.size == 1) {
            //普通情况图片显示最小尺寸
            val smallWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, holder.image.resources.displayMetrics).toInt()
            //普通情况图片显示最大尺寸
            val bigWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, holder.image.resources.displayMetrics).toInt()
            // The limits are dp converted to pixels, while picture sizes are compared as stored;
            // at density 3 this gives smallWidth 450, bigWidth 600 and bigHeight 750.
            val bigHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f, holder.image.resources.displayMetrics).toInt()
            layoutParams = holder.image.layoutParams
            var bighei = 0
            var bigwid = 0
            val picture = picList[0]
            // When both sides are under the limits the picture is enlarged: wide ones to bigWidth,
            // others to bigHeight. For example, 400 wide by 300 high becomes 600 by 450 at density
            // 3. Width and height must be non-null, since !! throws otherwise.
            if (picture.picture_height!!.toInt() < bigHeight && picture.picture_width!!.toInt() < bigWidth) {
                if (picture.picture_height!!.toInt() < picture.picture_width!!.toInt()) {
                    bigwid = bigWidth
                    bighei = (picture.picture_height!!.toFloat() / picture.picture_width!!.toFloat() * bigwid).toInt()
                } else {
                    bigwid = (picture.picture_width!!.toFloat() / picture.picture_height!!.toFloat() * bigHeight).toInt()
                    bighei = bigHeight
                }
            } else if (picture.picture_height!!.toInt() <= bigHeight) {
                if (picture.picture_width!!.toInt() < smallWidth) {
                    bighei = (picture.picture_height!!.toFloat() / picture.picture_width!!.toFloat() * smallWidth).toInt()
                    bigwid = smallWidth
                } else if (picture.picture_width!!.toInt() > bigWidth) {
                    bigwid = bigWidth
                    bighei = (picture.picture_height!!.toFloat() / picture.picture_width!!.toFloat() * bigwid).toInt()
                } else {
                    bigwid = picture.picture_width!!.toInt()
                    bighei = picture.picture_height!!.toInt()
                }
            } else {
                if (picture.picture_height!!.toInt() < picture.picture_width!!.toInt()) {
                    bigwid = bigWidth
                    bighei = (picture.picture_height!!.toFloat() / picture.picture_width!!.toFloat() * bigwid).toInt()
                } else {
                    bigwid = (picture.picture_width!!.toFloat() / picture.picture_height!!.toFloat() * bigHeight).toInt()
                    bighei = bigHeight
                }
            }
            layoutParams.height = bighei
            layoutParams.width = bigwid
            holder.image.layoutParams = layoutParams
        } else {
            //设置每个图片显示的正方形边长
            val gridSize = (screenWidth - holder.image.resources.getDimensionPixelSize(R.dimen.dynamic_grid_jianju)) / 3 - (holder.image.resources.getDimensionPixelSize(
                R.dimen.dynamic_grid
            )) + (holder.image.resources.getDimensionPixelSize(R.dimen.dynamic_grid)/3)
            layoutParams.height = gridSize
            layoutParams.width = gridSize
            holder.image.layoutParams = layoutParams
        }
        // A picture whose picture value is null is still sized, but nothing is loaded into it.
        picList[position].picture?.let {
            ImageUtil.setImage(holder.image, it)
        }
    }

    class ViewHolder(view: View, val picList: List<HomeInfo.Picture>) :
        RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)

        /**
         * The listener is set once per holder and reads adapterPosition at click time, so the
         * browser opens the full list at the holder's current position.
         */
        val imageClick = image.setOnClickListener {
            val i = Intent(it.context, ImageBrowseActivity::class.java)
            i.putExtra("list", picList as ArrayList<HomeInfo.Picture>)
            i.putExtra("position", adapterPosition)
            it.context.startActivity(i)
        }
    }
}
