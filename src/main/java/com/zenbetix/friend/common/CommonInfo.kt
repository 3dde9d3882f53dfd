package com.zenbetix.friend.common

/**
 *@包名：com.zenbetix.friend.common
 *@类名：CommonInfo
 * 接口统一返回：code 为 200 时成功，data 为数据；isFocus 为话题是否已关注（"0" 未关注，"1" 已关注）
 */
open class CommonInfo<T> {
    var code: Int? = null
    var msg: String? = null
    var data: T? = null
    var isFocus: String? = null
}
