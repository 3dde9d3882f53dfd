/*
 * Shows a swipeable full-screen gallery of the pictures passed in the intent, starting at the
 * chosen index. Each page is a plain ImageView built on demand, and tapping any image closes the
 * page.
 */
package com.zenbetix.friend.common

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zenbetix.friend.R
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.util.ImageUtil

/**
 *@包名：com.zenbetix.friend.common
 *@类名：ImageBrowseActivity
 * 查看大图：extra "list" 为图片列表，"position" 为点击的那张，点击图片关闭
 */
class ImageBrowseActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_image_browse
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("list") as? ArrayList<HomeInfo.Picture> ?: ArrayList()
        val vp_image = findViewById<ViewPager>(R.id.vp_image)
        vp_image.adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return list.size
            }

            override fun isViewFromObject(view: View, any: Any): Boolean {
                // instantiateItem returns the ImageView itself as the page key, so comparing by
                // identity is enough.
                return view == any
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = ImageView(container.context)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                ImageUtil.setImage(imageView, list[position].picture)
                imageView.setOnClickListener { finish() }
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
                // Pages the pager discards are removed from the container, and no views are
                // reused.
                container.removeView(any as View)
            }
        }
        // Set after the adapter so the index is checked against the real page count.
        vp_image.currentItem = intent.getIntExtra("position", 0)
    }
}
