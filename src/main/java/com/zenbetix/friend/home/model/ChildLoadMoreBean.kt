/*
 * Plain holder for a reply id, tip text and comment.
 */
package com.zenbetix.friend.home.model

import com.zenbetix.friend.entity.CommentInfo

class ChildLoadMoreBean {
    var reply_id: String? = null
    var textTip:String? = null
    var commentInfo:CommentInfo? = null
}
