/*
 * Holds the banner list that HomeBannerAdapter shows; null means it shows none.
 */
package com.zenbetix.friend.home.model

/**
 * 首页轮播图
 */
class HomeBanner {
    var bannerInfo: List<BannerInfo>? = null
}
