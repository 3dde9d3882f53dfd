/*
 * A RecyclerView adapter that shows a list of pictures and sizes each image view before loading
 * it. A single picture is fitted into bounds derived from its recorded pixel width and height. Two
 * or more pictures get equal squares sized from a three-column split of the screen width. Every
 * holder keeps the same list, so tapping any image opens ImageBrowseActivity with the whole list
 * and the tapped position.
 */
package com.zenbetix.friend.dynamic.adapter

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

class ImageAdapter(val picList: List<HomeInfo.Picture>) : RecyclerView.Adapter<ImageAdapter.ViewHolder>() {

    class ViewHolder(view: View,val picList: List<HomeInfo.Picture>) : RecyclerView.ViewHolder(view) {

        val image: ImageView = view.findViewById(R.id.image)

        init {
            image.setOnClickListener {
                val intent = Intent(it.context, ImageBrowseActivity::class.java)
                // The cast only succeeds when the list given to the adapter is an ArrayList; any
                // other List implementation fails here when the image is tapped.
                intent.putExtra("list", picList as ArrayList)
                // adapterPosition is read at click time, so it reflects where the holder currently
                // sits.
                intent.putExtra("position", adapterPosition)
                it.context.startActivity(intent)

            }
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent without attaching gives the view the layout params that
        // onBindViewHolder later resizes.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_image, parent, false)
        return ViewHolder(view,picList)
    }

    override fun getItemCount(): Int {
        if (picList == null){
            return 0
        }
        return picList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val metrics = holder.image.resources.displayMetrics
        val screenWidth = metrics.widthPixels

        if (picList.size == 1){

            //单张图片按原始宽高比缩放到限定尺寸内
            var width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,150F,holder.image.resources.displayMetrics).toInt()
            var maxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200F,holder.image.resources.displayMetrics).toInt()
            var maxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,250F,holder.image.resources.displayMetrics).toInt()

            val picture = picList[0]

            // Both recorded dimensions must be non-null, or the !! checks throw during binding.
            val pictureHeight = picture.picture_height!!.toInt()

            // The limits are in pixels. At density 2, width is 300, maxWidth 400 and maxHeight
            // 500. A 300x200 picture (width x height) is under both limits and wider than tall, so
            // it becomes 400 wide and 200/300*400 = 266 high.
            when {
                pictureHeight < maxHeight && picture.picture_width!!.toInt() < maxWidth -> {
                    if (pictureHeight < picture.picture_width!!.toInt()) {
                        maxHeight = (picture.picture_height!!.toFloat() / picture.picture_width!!.toFloat() * maxWidth).toInt()
                        width=maxWidth
                    } else {
                        width = (picture.picture_width!!.toFloat() / picture.picture_height!!.toFloat() * maxHeight).toInt()
                    }

                }
                // This branch is reached when the height is within the limit but the width reached
                // maxWidth, or the height equals maxHeight. An 800x400 picture becomes 400 wide
                // and 400/800*400 = 200 high. A picture narrower than 150dp is scaled up to that
                // width instead.
                pictureHeight <= maxHeight -> {
                    if (picture.picture_width!!.toInt() < width) {
                        maxHeight = (picture.picture_height!!.toFloat() / picture.picture_width!!.toFloat() * width).toInt()
                    } else if (picture.picture_width!!.toInt() > maxWidth) {

                        maxHeight = (picture.picture_height!!.toFloat() / picture.picture_width!!.toFloat() * maxWidth).toInt()
                        width=maxWidth

                    }else{

                        width = picture.picture_width!!.toInt()

                        maxHeight = picture.picture_height!!.toInt()
                    }


                }
                else -> {

                    // The picture is taller than maxHeight. Wider pictures fit maxWidth, and
                    // others fit maxHeight: 600x1000 gives 600/1000*500 = 300 wide and 500 high.
                    if (pictureHeight < picture.picture_width!!.toInt()) {
                        maxHeight = (picture.picture_height!!.toFloat() / picture.picture_width!!.toFloat() * maxWidth).toInt()
                        width=maxWidth
                    } else {
                        width = (picture.picture_width!!.toFloat() / picture.picture_height!!.toFloat() * maxHeight).toInt()

                    }

                }
            }

            val layoutParams = holder.image.layoutParams
            layoutParams.height= maxHeight
            layoutParams.width=width
            holder.image.layoutParams=layoutParams
        }else{
            //计算图片宽度
            val dynamicWidth = (screenWidth -
                    holder.image.resources.getDimensionPixelSize(R.dimen.dynamic_grid_jianju) )/ 3
            //计算减去边距后的图片宽度
            val imageW = dynamicWidth - holder.image.resources.getDimensionPixelSize(R.dimen.dynamic_grid)
            //计算减去边距后的图片高度
            val imageH = imageW + holder.image.resources.getDimensionPixelSize(R.dimen.dynamic_grid) / 3

            // Both sides use imageH, so grid cells are square. For example, a screen 1080 wide
            // with spacing 30 and grid 12 gives (1080-30)/3 = 350, then 338, then 342.
            val layoutParams = holder.image.layoutParams
            layoutParams.height= imageH
            layoutParams.width=imageH
            holder.image.layoutParams=layoutParams
        }


        // With a single picture, position is always 0, matching the sizing above.
        ImageUtil.setImage(holder.image,picList[position].picture!!)

    }
}
