/*
 * Serializable holder for one public topic's id, text, synopsis, count, time and type.
 */
package com.zenbetix.friend.entity

import java.io.Serializable

public class PublicTopicInfo :Serializable{
    var topic_id: String? = null
    var topic: String? = null
    var topic_synopsis: String? = null
    var topic_num: String? = null
    var topic_time: String? = null
    var type = 0
}
