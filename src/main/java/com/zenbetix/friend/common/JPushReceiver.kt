/*
 * Counts unread "comment" and "link" notifications per logged-in user in stored integers, and
 * broadcasts "message" so that open pages refresh.
 */
package com.zenbetix.friend.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.zenbetix.friend.util.PublicUtil
import org.json.JSONObject

/**
 *@包名：com.zenbetix.friend.common
 *@类名：JPushReceiver
 * 收到推送：附加字段 {"type":"comment"} 或 {"type":"link"} 时该类未读数加一，并发送 "message" 广播刷新角标
 */
class JPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED != intent.action) {
            return
        }
        // Ignored when no user is logged in, since the counts are keyed by user id.
        val userId = PublicUtil.getLoginInfo()?.user_id ?: return
        val type = try {
            JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA) ?: "").optString("type")
        } catch (e: Exception) {
            ""
        }
        if (type != "comment" && type != "link") {
            return
        }
        // The key is the user id plus the type, so user 42 gets "42comment"; a first notification
        // reads 0 and stores 1.
        PublicUtil.saveInt(userId + type, PublicUtil.getInt(userId + type) + 1)
        context.sendBroadcast(Intent("message"))
    }
}
