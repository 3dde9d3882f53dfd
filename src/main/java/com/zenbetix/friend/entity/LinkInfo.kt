/*
 * Holds one like record: liked content, its first picture, and the liking user's details.
 */
package com.zenbetix.friend.entity

class LinkInfo{
    var content_id: String? = null
    var content: String? = null
    var picture1: String? = null
    var like_id: String? = null
    var user_img: String? = null
    var user_name: String? = null
    var like_time: String? = null
}
