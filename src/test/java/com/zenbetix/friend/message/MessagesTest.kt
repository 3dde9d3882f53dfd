/*
 * Tests of the Messages tab, which is the third bottom button. push delivers a JPush "notification
 * received" broadcast with a JSON extra and idles so the receiver runs. post, comment and received
 * are wrappers over server calls. messagesTab returns the activity controller and the
 * ConversationListFragment's view. follow builds whichever activity the last click launched, after
 * checking its class. The tests cover how comment pushes, like pushes and unread chats add up in
 * the bottom badge and the tab's counts, and that opening a list clears its count. They also cover
 * that pushes made while logged out, of other kinds or not JSON add nothing, plus comment paging
 * and the empty likes view.
 */
package com.zenbetix.friend.message

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeim.section.chat.activity.ChatActivity
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.home.HomeDetailActivity
import com.zenbetix.friend.util.PublicUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The Messages tab, received comments and likes with their unread counts, and chats. */
class MessagesTest : AppTest() {
    /**
     * The getter reads the application anew on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The push service's part: a JPush notification carrying [extra] reaches the app. */
    private fun push(extra: String) {
        // The idle makes the receiver handle the broadcast before the test reads any count.
        app.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA, extra))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The publish answer is read as a JSON map whose "data" field is the new post's id; the cast
     * throws if it is not a string.
     */
    private fun post(user: String?, text: String): String =
        Gson().fromJson(call("content/publishConten", "user_id" to user!!, "flag" to "1", "content" to text), Map::class.java)["data"] as String

    private fun comment(user: String?, postId: String, text: String) =
        call("reply/replyComment", "content_id" to postId, "user_id" to user!!, "reply_text" to text, "reply_id" to "0")

    private fun received(user: String?) = call("reply/receivedComment", "user_id" to user!!, "pageNum" to "1", "pageSize" to "15")

    /** MainActivity as the launcher starts it, on its Messages tab (whose view it answers too). */
    private fun messagesTab(): Pair<ActivityController<MainActivity>, View> {
        PublicUtil.saveString("privacy", "privacy")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Child 2 of the bottom RadioGroup is the Messages tab.
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single throws unless exactly one ConversationListFragment exists.
        return controller to main.supportFragmentManager.fragments.single { it is ConversationListFragment }.requireView()
    }

    private fun <T : android.app.Activity> follow(from: android.app.Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }).setup().get()

    private fun shown(view: View) = view.visibility == View.VISIBLE

    @Test
    fun twoCommentPushesShowTwoAndOpeningTheListClearsThem() {
        val me = logIn("13800120001")
        val other = account("13800120002")
        val postId = post(me.user_id, "周末爬山")
        comment(other.user_id, postId, "我也去")
        val (controller, tab) = messagesTab()
        val main = controller.get()
        val badge = main.findViewById<TextView>(R.id.tv_unRead)
        val count = tab.findViewById<TextView>(R.id.tv_comment_count)
        push("{\"type\":\"comment\"}")
        push("{\"type\":\"comment\"}")
        // Two comment pushes show "2" on both the bottom badge and the comment entry.
        assertEquals("2" to true, badge.text.toString() to shown(badge))
        assertEquals("2" to true, count.text.toString() to shown(count))

        tab.findViewById<View>(R.id.ll_comment_entry).performClick()
        val comments = follow(main, CommentActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        // Opening the comment list hides both counts at once.
        assertEquals(false to false, shown(badge) to shown(count))
        waitUntil("the received comment") { texts(comments.window.decorView).contains("我也去") }
        assertTrue(texts(comments.window.decorView).containsAll(listOf(other.user_name, "周末爬山")))

        // 回复 opens CommentPopu; sending it answers the commenter
        val row = comments.findViewById<RecyclerView>(R.id.rv_comment).getChildAt(0)
        row.findViewById<View>(R.id.ll_comment).performClick()
        // The reply popup belongs to the application shadow's latest PopupWindow.
        val popup = shadowOf(app).latestPopupWindow.contentView
        popup.findViewById<EditText>(R.id.et_comment).setText("好，一起")
        popup.findViewById<View>(R.id.tv_send).performClick()
        waitUntil("the reply") { ShadowToast.getTextOfLatestToast() == "已回复" }
        // The other user's received comments now include the reply.
        assertTrue(received(other.user_id).contains("好，一起"))

        // the row opens its post
        row.performClick()
        val detail = follow(comments, HomeDetailActivity::class.java)
        waitUntil("the post") { texts(detail.window.decorView).contains("周末爬山") }
    }

    @Test
    fun likePushAndChatCountInTheBadgeAndTheirListsOpen() {
        EMClient.getInstance().logout(true)
        val me = logIn("13800120011")
        val other = account("13800120012")
        val postId = post(me.user_id, "湖边骑行")
        call("reply/addLike", "content_id" to postId, "user_id" to other.user_id!!)
        EMClient.getInstance().login(me.hx_userName, me.hx_password, object : EMCallBack {
            override fun onSuccess() {}
            override fun onError(code: Int, error: String?) {}
            override fun onProgress(progress: Int, status: String?) {}
        })
        // the IM service's part: the other user's message arrives
        EMClient.getInstance().chatManager().saveMessage(EMMessage(other.hx_userName, me.hx_userName, "在吗"))
        val (controller, tab) = messagesTab()
        val main = controller.get()
        push("{\"type\":\"link\"}")
        // The badge adds the like push and the one unread chat: 1 + 1 = 2.
        assertEquals("2", main.findViewById<TextView>(R.id.tv_unRead).text.toString())
        assertEquals("1", tab.findViewById<TextView>(R.id.tv_link_count).text.toString())
        val chats = tab.findViewById<LinearLayout>(R.id.ll_conversation)
        // A chat row reads the peer's IM name, the last message and its unread count.
        assertEquals(listOf(other.hx_userName, "在吗", "1"), texts(chats))

        chats.getChildAt(0).performClick()
        val chat = follow(main, ChatActivity::class.java)
        assertEquals(listOf(other.hx_userName, "在吗", "发送"), texts(chat.window.decorView))
        findAll(chat.window.decorView, EditText::class.java).single().setText("在")
        findAll(chat.window.decorView, Button::class.java).single().performClick()
        // back on the tab, the read chat leaves the row and the badge
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // After the reply the row shows my last message and no count.
        assertEquals(listOf(other.hx_userName, "在"), texts(chats))
        // The badge now counts only the like.
        assertEquals("1", main.findViewById<TextView>(R.id.tv_unRead).text.toString())

        tab.findViewById<View>(R.id.ll_link_entry).performClick()
        val likes = follow(main, LinkActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        // Opening the likes list hides the badge as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.tv_unRead).visibility)
        waitUntil("the received like") { texts(likes.window.decorView).contains(other.user_name) }
        assertTrue(texts(likes.window.decorView).contains("湖边骑行"))
        likes.findViewById<RecyclerView>(R.id.rv_link).getChildAt(0).performClick()
        // A like row opens its post by content_id.
        assertEquals(postId, shadowOf(likes).nextStartedActivity.getStringExtra("content_id"))
    }

    @Test
    fun pushesWithoutLoginOrOfOtherKindsCountNothing() {
        // This push arrives before any login, and the three after it are another kind, text that
        // is not JSON, and one like.
        push("{\"type\":\"comment\"}")
        val me = logIn("13800120021")
        push("{\"type\":\"follow\"}")
        push("not json")
        push("{\"type\":\"link\"}")
        // a logged-out badge reads "nullcomment"
        assertEquals(listOf(0, 0, 1), listOf("null", me.user_id, me.user_id).zip(listOf("comment", "comment", "link")).map { PublicUtil.getInt(it.first + it.second) })
    }

    @Test
    fun commentsLoadTheNextPageAtTheEndAndNoLikesShowTheEmptyView() {
        val me = logIn("13800120031")
        val other = account("13800120032")
        val postId = post(me.user_id, "看日出")
        // Sixteen comments with a page size of 15 give two pages.
        for (i in 1..16) comment(other.user_id, postId, "评论$i")
        val comments = Robolectric.buildActivity(CommentActivity::class.java).setup().get()
        waitUntil("page 1") { comments.loadMoreAdapter.items.size == 15 }
        val list = comments.findViewById<RecyclerView>(R.id.rv_comment)
        // Scrolling to position 15 reaches the end and loads page 2.
        list.scrollToPosition(15)
        waitUntil("page 2") { comments.loadMoreAdapter.items.size == 16 }

        val likes = Robolectric.buildActivity(LinkActivity::class.java).setup().get()
        // With no likes, ll_link is shown as the empty view.
        waitUntil("the empty view") { shown(likes.findViewById(R.id.ll_link)) }
    }

    /**
     * Collects every view of the given type, in pre-order, from view and all its descendants.
     */
    private fun <V : View> findAll(view: View, type: Class<V>): List<V> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            (if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it), type) } else emptyList())
}
