package com.zenbetix.friend.me.model

/**
 *@包名：com.zenbetix.friend.me.model
 *@类名：MessageEvent
 * 关注 / 粉丝列表之间的 EventBus 消息：type 为操作种类，id 为被操作的用户
 */
data class MessageEvent(val type: String, val id: String?)
