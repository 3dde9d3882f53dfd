/*
 * Holds one post with its text, author, counters and paging values as nullable strings. Its images
 * arrive as three parallel lists of URLs, widths and heights, and picture_2 joins them by index
 * into Picture objects. The class and Picture are Serializable, so instances can be passed through
 * Java serialization.
 */
package com.zenbetix.friend.entity

import java.io.Serializable

class HomeInfo : Serializable {
    var content_id: String? = null
    var content: String? = null
    var picture: List<String>? = null
    var picture_width: List<String>? = null
    var picture_height: List<String>? = null
    var isLike: String? = null
    var user_img: String? = null
    var public_time: String? = null
    var user_id: String? = null
    var user_name: String? = null
    var distance: String? = null
    var like_num: String? = null
    var comment_num: String? = null
    var flag: String? = null
    var totalSize: String? = null
    var totalpage: String? = null
    var pageSize: String? = null
    var pageNum: String? = null

    /**
     * Builds a new list on every read, so changes to the returned list never reach the three
     * source lists.
     */
    val picture_2: ArrayList<Picture> get() {
        val list = ArrayList<Picture>()
        if (picture == null) {
            return list
        }
        // Iterates over picture only; widths and heights, when present, must have at least as many
        // entries, or get(i) throws IndexOutOfBoundsException.
        for (i in 0 until picture!!.size) {
            val p = Picture()
            p.picture = picture?.get(i)
            p.picture_height = picture_height?.get(i)
            p.picture_width = picture_width?.get(i)
            list.add(p)
        }
        return list
    }

    class Picture : Serializable {
        var picture: String? = null
        var picture_width: String? = null
        var picture_height: String? = null
    }

    /**
     * JvmName renames the generated accessors to linkEnable so they don't clash with the explicit
     * getLinkEnable and setLinkEnable methods below.
     */
    @get:JvmName("linkEnable") @set:JvmName("linkEnable") var linkEnable = true

    fun getLinkEnable(): Boolean {
        return linkEnable
    }

    fun setLinkEnable(linkEnable: Boolean) {
        this.linkEnable = linkEnable
    }

}
