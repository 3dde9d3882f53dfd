/*
 * Holds one banner; both fields stay null until they are set.
 */
package com.zenbetix.friend.home.model

/**
 *@包名：com.zenbetix.friend.home.model
 *@类名：BannerInfo
 * 首页轮播图：图片地址和点击打开的网页地址
 */
class BannerInfo {
    var image: String? = null
    var url: String? = null
}
