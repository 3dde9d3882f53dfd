/*
 * Opens MsgDetailActivity on reply r1 of a post. The post's first comment has three replies, and
 * twenty more comments follow it. The test then replies to that thread, expands it and collapses
 * it in one sequence, where each step relies on the state the previous step left. The thread
 * helper turns the activity's items into one string per row, so the assertions compare row order
 * directly.
 */
package com.zenbetix.friend.home

import android.content.Intent
import android.os.Looper
import android.view.View
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zenbetix.friend.entity.CommentInfo
import com.zenbetix.friend.home.model.ChildLoadMoreBean
import com.zenbetix.friend.home.model.ChildModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** MsgDetailActivity, which nothing in the app starts, by its Intent (content_id, reply_id). */
class MsgDetailTest : AppTest() {
    /** The list's comment texts from [first] on, with the reply rows' tips. */
    private fun MsgDetailActivity.thread(first: String) = items.mapNotNull {
        // indexOf gives -1 for an absent [first], and subList then throws, so that text must
        // already be in items.
        when (it) { is CommentInfo -> it.reply_text; is ChildModel -> it.reply_text; is ChildLoadMoreBean -> it.textTip; else -> null }
    }.let { it.subList(it.indexOf(first), it.size) }

    @Test
    fun messageDetailScrollsToTheReplyAndAnswersIt() {
        val me = logIn("13800000805").user_id!!
        val other = account("13800000806").user_id!!
        val id = post(me, "一起看海")
        val c1 = reply(id, other, "最早的评论")
        val r1 = reply(id, other, "补充一句", c1)
        reply(id, me, "好的", c1)
        reply(id, other, "第三条", c1)
        for (i in 1..20) reply(id, other, "评论$i")
        val intent = Intent(RuntimeEnvironment.getApplication(), MsgDetailActivity::class.java).putExtra("content_id", id).putExtra("reply_id", r1)
        val detail = Robolectric.buildActivity(MsgDetailActivity::class.java, intent).setup().get()
        waitUntil("the list brought to the replied row") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); detail.find("补充一句") != null }

        rowOf(detail.reveal("好的")).performClick()
        // The reply tapped is my own, so the hint names 用户0805, the last four digits of my phone
        // number.
        assertEquals("回复 用户0805", send("收到").hint)
        waitUntil("the reply to the reply") { detail.find("回复 用户0805：收到") != null }
        rowOf(detail.reveal("最早的评论")).performClick()
        send("谢谢")
        waitUntil("the reply") { detail.reveal("最早的评论"); detail.find("谢谢") != null }
        // Newly sent replies sit first, then the two loaded replies; the tip counts the one still
        // hidden.
        assertEquals(listOf("最早的评论", "谢谢", "收到", "补充一句", "好的", "展开1回复"), detail.thread("最早的评论"))
        detail.reveal("展开1回复").performClick()
        waitUntil("the replies") { detail.thread("最早的评论").last() == "收起" }
        assertEquals(listOf("最早的评论", "谢谢", "收到", "补充一句", "好的", "第三条", "收起"), detail.thread("最早的评论"))
        detail.reveal("收起").performClick()
        // Collapsing keeps the first two loaded replies; of five replies three are then hidden, so
        // the tip reads 3.
        assertEquals(listOf("最早的评论", "补充一句", "好的", "展开3条回复"), detail.thread("最早的评论"))

        detail.findViewById<View>(R.id.ll_comment).performClick()
        send("大家好")
        waitUntil("the comment") { detail.reveal("大家好").isShown }
        assertEquals(listOf("大家好", "评论20"), detail.thread("大家好").take(2))
    }
}
