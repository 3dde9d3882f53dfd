/*
 * Loads images into an ImageView through Glide: setImage loads the given path or URL as it is,
 * while setImageUser crops it to a circle and shows the launcher icon while loading and on
 * failure.
 */
package com.zenbetix.friend.util

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zenbetix.friend.R

/**
 *@包名：com.zenbetix.friend.util
 *@类名：ImageUtil
 */
object ImageUtil {

    /**
     * 加载网络图片或本地路径
     */
    fun setImage(imageView: ImageView, url: String?) {
        Glide.with(imageView).load(url).into(imageView)
    }

    /**
     * 加载头像：圆形裁剪，没有头像或加载失败时显示默认头像
     */
    fun setImageUser(imageView: ImageView, url: String?) {
        Glide.with(imageView)
            .load(url)
            .apply(RequestOptions.circleCropTransform()
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher))
            .into(imageView)
    }
}
