/*
 * Holds one followed user and its follow record as nullable strings, all null until assigned.
 */
package com.zenbetix.friend.me.model

class NewsFollowInfo {
    var user_id: String? = null
    var user_name: String? = null
    var b_user_id: String? = null
    var user_img: String? = null
    var signature: String? = null
    var headimgurl: String? = null
    var statu: String? = null
    var focus_time: String? = null
    var saveStata: String? = null
}
