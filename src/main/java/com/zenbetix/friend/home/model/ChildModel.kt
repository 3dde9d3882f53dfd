/*
 * Mutable data holder whose fields are all nullable and start as null, mostly strings plus one
 * CommentInfo.
 */
package com.zenbetix.friend.home.model

import com.zenbetix.friend.entity.CommentInfo

/**
 * This holds one reply under a comment.
 */
class ChildModel {
    var content_id:String? = null
    var re_reply_id:String? = null
    var reply_id:String? = null
    var reply_text:String? = null
    var user_id:String? = null
    var user_img:String? = null
    var user_name:String? = null
    var reply_time:String? = null
    var b_user_name:String? = null
    var b_user_id:String? = null
    var commentInfo:CommentInfo? = null
    /**
     * Kept as a String rather than a Boolean.
     */
    var is_reply_first:String? = null
}
