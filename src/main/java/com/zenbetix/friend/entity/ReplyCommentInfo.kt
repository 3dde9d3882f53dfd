/*
 * Holds one reply record with its author and reply text, plus the content and first picture of the
 * post it belongs to.
 */
package com.zenbetix.friend.entity

class ReplyCommentInfo {

    var reply_id: String? = null

    var user_id: String? = null

    var user_name: String? = null

    var user_img: String? = null

    var reply_text: String? = null

    var reply_time: String? = null

    var isChildreCount: String? = null

    var re_reply_id: String? = null

    var content_id: String? = null

    var content: String? = null

    var picture1: String? = null
}
