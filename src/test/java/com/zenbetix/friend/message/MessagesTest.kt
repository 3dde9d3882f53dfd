package com.zenbetix.friend.message

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.util.PublicUtil
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagesTest : AppTest() {
    private fun push(type: String) = App.context.sendBroadcast(
        Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"$type\"}"))

    private fun post(user: String, text: String): String =
        (Gson().fromJson(call("content/publishConten", "user_id" to user, "flag" to "1", "content" to text), Map::class.java)["data"]) as String

    @Test
    fun explore() {
        EMClient.getInstance().logout(true)
        PublicUtil.saveString("privacy", "privacy")
        val me = logIn("13800120001")
        val other = account("13800120002")
        val postId = post(me.user_id!!, "周末爬山")
        call("reply/replyComment", "content_id" to postId, "user_id" to other.user_id!!, "reply_text" to "我也去", "reply_id" to "0", "is_reply_first" to "1")
        call("reply/addLike", "content_id" to postId, "user_id" to other.user_id!!)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<TextView>(R.id.tv_unRead)
        println("badge0 ${badge.text} ${badge.visibility}")
        push("comment"); push("comment")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("badge ${badge.text} ${badge.visibility}")
        main.findViewById<android.widget.RadioGroup>(R.id.rg_parent).getChildAt(2).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println(dump(main.window.decorView))
        main.findViewById<View>(R.id.ll_comment_entry).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val comments = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        waitUntil("comments") { (comments.findViewById<RecyclerView>(R.id.rv_comment).adapter?.itemCount ?: 0) > 0 }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println(dump(comments.window.decorView))
        println("badge ${badge.text} ${badge.visibility}")
        println(dump(main.window.decorView))
    }
}
