/*
 * Binds a HomeBanner row in a multitype list to a swipeable image carousel. The view holder finds
 * the UltraViewPager once. Each bind gives the pager a new BannerAdapter built from the item's
 * banner list, then sets up the page indicator. BannerAdapter inflates one image page per
 * BannerInfo and removes it when the pager drops it. Tapping an image whose url is not empty opens
 * WebViewActivity with that url in the "url" extra.
 */
package com.zenbetix.friend.home.adapter

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import com.zenbetix.friend.R
import com.zenbetix.friend.common.network.WebViewActivity
import com.zenbetix.friend.entity.CommentInfo
import com.zenbetix.friend.home.model.BannerInfo
import com.zenbetix.friend.home.model.HomeBanner
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.view.ultraviewpager.UltraViewPager

import me.drakeet.multitype.ItemViewBinder

/**
 * 首页轮播图适配器
 */
class HomeBannerAdapter :
    ItemViewBinder<HomeBanner, HomeBannerAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onClick(
            item: CommentInfo,
            position: Int
        )
    }

    var onItemClickListener: OnItemClickListener?=null

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself when it lays out
        // the holder.
        val view = inflater.inflate(R.layout.adapter_home_header_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        item: HomeBanner
    ) {
        var res = holder.viewpager.resources
        if (holder.viewpager==null){
            return;
        }
        // With no banner list the method returns before setting an adapter or indicator, so a
        // reused holder keeps whatever pages it showed before.
        if (item.bannerInfo==null){
            return;
        }
        // BannerAdapter keeps the list reference it gets here, so the pager shows this item's
        // banners until the next bind replaces the adapter.
        holder.viewpager.setAdapter(BannerAdapter(item.bannerInfo!!))
        // initIndicator runs before indicator is read, so the chain below has an object to
        // configure; if any setter returns null, the ?. steps skip the rest of the chain.
        holder.viewpager.initIndicator()
        // Sizes are given in dp and converted to pixels with the display metrics. For example, at
        // density 2.0 the 5 dp bottom margin becomes 10 px and the 2.5 dp radius becomes 5 px, and
        // toInt drops any fraction.
        holder.viewpager.indicator
            ?.setFocusColor(Color.parseColor("#FF03DAC5"))?.setMargin(0, 0, 0,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    5f,
                    res.getDisplayMetrics()
                ).toInt())
            ?.setNormalColor(Color.WHITE)
            ?.setRadius(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    2.5f,
                    res.getDisplayMetrics()
                ).toInt()
            )
            ?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
            ?.build()
    }


    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val viewpager: UltraViewPager = itemView.findViewById(R.id.id_stickynavlayout_topview)

    }

    /**
     * Creates pages only on demand, one per entry of bannerList, with the page view itself used as
     * the key object.
     */
    inner class BannerAdapter(val bannerList: List<BannerInfo>):PagerAdapter(){


        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the inflated view as the key, so comparing by identity
            // matches each page to its key.
            return view == `object`
        }

        override fun getCount(): Int {
            return if (bannerList==null) 0 else bannerList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(container.context)
            // The page is inflated without a parent and added to the container below, so the pager
            // owns it.
            val banner = inflater.inflate(R.layout.banner_item, null)
            var iv_banner=banner.findViewById<ImageView>(R.id.iv_banner)

            ImageUtil.setImage(iv_banner,bannerList[position].image)
            // The listener captures position and reads that entry's url at tap time.
            iv_banner.setOnClickListener{
                if (!TextUtils.isEmpty(bannerList[position].url)) {
                    val intent = Intent(container.context, WebViewActivity::class.java)
                    intent.putExtra("url", bannerList[position].url)
                    container.context?.let {
                        it.startActivity(intent)
                    }
                }
            }
            container.addView(banner)
            return banner
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
           // The key is cast back to View because instantiateItem always returns the page view.
           container.removeView(`object` as View)
        }

    }


}
