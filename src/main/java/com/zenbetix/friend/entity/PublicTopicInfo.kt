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
    @JvmName("setTopicId") fun setTopic_id(topic_id: String?) { this.topic_id = topic_id }
    @JvmName("setTopicText") fun setTopic(topic: String?) { this.topic = topic }
    @JvmName("setTopicSynopsis") fun setTopic_synopsis(topic_synopsis: String?) { this.topic_synopsis = topic_synopsis }
    @JvmName("setTopicNum") fun setTopic_num(topic_num: String?) { this.topic_num = topic_num }
}
