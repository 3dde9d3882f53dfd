package com.zenbetix.friend.me

import android.content.Intent
import android.os.Looper
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TopicTest : AppTest() {
    @Test
    fun explore() {
        val me = logIn("13900000181")
        val other = account("13900000182")
        call("content/publishConten", "user_id" to other.user_id!!, "flag" to "1", "content" to "好地方 #周末去哪儿# 一起")
        val intent = Intent(com.zenbetix.friend.common.App.context, TopicActivity::class.java)
            .putExtra("topic", "周末去哪儿").putExtra("topid", "1").putExtra("topic_synopsis", "分享周末出行的好去处").putExtra("topic_num", "1")
        val activity = Robolectric.buildActivity(TopicActivity::class.java, intent).setup().get()
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        println("== screen ==\n" + dump(activity.window.decorView))
    }
}
