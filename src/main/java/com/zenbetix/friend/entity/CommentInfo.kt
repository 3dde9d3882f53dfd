/*
 * Holds one comment record as nullable string fields, plus an integer count and a list of
 * ChildModel entries nested under the comment.
 */
package com.zenbetix.friend.entity

import com.zenbetix.friend.home.model.ChildModel

class CommentInfo {
    var reply_id: String? = null

    var user_id: String? = null

    var user_name: String? = null

    var user_img: String? = null

    var reply_text: String? = null

    var reply_time: String? = null

    var b_user_name: String? = null
    var b_user_id: String? = null

    /**
     * This string field is separate from the integer childreCount below, and nothing here keeps
     * the two in step.
     */
    var isChildreCount: String? = null

    var re_reply_id: String? = null

    var content_id: String? = null

    var childreCount = 0

    var parent_child_mes: List<ChildModel>? = null
}
