/*
 * Holds helpers that the home tests share, and tests HomeDetailActivity. post() and reply() write
 * through the server's HTTP API as another phone would and return the new ids. find() searches a
 * view tree for a shown TextView with exact text, reveal() scrolls the detail list until the text
 * shows, and send() fills and submits the newest popup. The detail page is reached from a Dynamic
 * tab row or by content_id alone, and the tests check comment order, folding of replies, paging
 * and the report menu. The class lays out on a 2000dp tall screen so many rows bind at once; the
 * paging test uses 640dp so that it must scroll.
 */
package com.zenbetix.friend.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.AppTest.Companion.call
import com.zenbetix.friend.AppTest.Companion.server
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.entity.CommentInfo
import com.zenbetix.friend.util.PublicUtil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** A post made through the server as [userId]'s phone would (multipart, with [pics] pictures); its content_id. */
internal fun post(userId: String, content: String, flag: String = "1", pics: Int = 0): String {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("user_id", userId).addFormDataPart("content", content).addFormDataPart("flag", flag)
    // Picture i is uploaded as p{i}.png from banner{i+1}.png, so pics = 2 sends banner1.png and
    // banner2.png.
    repeat(pics) { body.addFormDataPart("file", "p$it.png", RequestBody.create(MediaType.parse("image/png"), File("stubs/server/data/banner${it + 1}.png"))) }
    val request = Request.Builder().url(server.baseUrl() + "/content/publishConten").post(body.build()).build()
    // The call blocks on the test thread; the reply's data field must be the content_id string, or
    // the cast throws.
    return Gson().fromJson(OkHttpClient().newCall(request).execute().body()!!.string(), Map::class.java)["data"] as String
}

/** A comment (or, with [replyId], a reply) made through the server; its reply_id. */
internal fun reply(contentId: String, userId: String, text: String, replyId: String = "0"): String {
    // reply_id "0" makes a top-level comment; any other value makes a reply to that comment.
    val json = call("reply/replyComment", "content_id" to contentId, "user_id" to userId, "reply_text" to text, "reply_id" to replyId)
    return (Gson().fromJson(json, Map::class.java)["data"] as Map<*, *>)["reply_id"] as String
}

/** The shown view with [text]. */
internal fun find(view: View, text: String): View? {
    // Searches depth first in child order and returns the first match; a view that is not shown,
    // because it or an ancestor is hidden or detached, counts as absent.
    if (view is TextView && view.text.toString() == text && view.isShown) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
    return null
}

internal fun Activity.find(text: String) = find(window.decorView, text)

/** Scrolls the detail list as a user would until [text] shows. */
internal fun Activity.reveal(text: String): View {
    val list = findViewById<RecyclerView>(R.id.rv_detail)
    // Before each step it looks for the text, then scrolls to the next position and idles so new
    // rows bind; if the text is still missing after every position, the final !! throws.
    for (p in 0 until list.adapter!!.itemCount) find(text)?.let { return it } ?: run { list.scrollToPosition(p); idle() }
    return find(text)!!
}

/** The list row holding [view]. */
internal fun rowOf(view: View?): View = if (view!!.parent is RecyclerView) view else rowOf(view.parent as View)

/**
 * Runs what is queued on the main looper now, without moving its clock.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Types [text] into the open CommentPopu and taps 发送. */
internal fun send(text: String): EditText {
    // The comment popup must be the newest PopupWindow the app has shown.
    val view = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    view.findViewById<EditText>(R.id.et_comment).setText(text)
    view.findViewById<View>(R.id.tv_send).performClick()
    // The field is returned so callers can check the hint it was given.
    return view.findViewById(R.id.et_comment)
}

@Config(qualifiers = "h2000dp")
class HomeDetailTest : AppTest() {
    /** The detail list's texts, without names and times. */
    private fun rows(activity: Activity) = texts(activity.findViewById(R.id.rv_detail)).filter { it != "刚刚" && !it.startsWith("用户") }

    /** The app from its start: the Dynamic tab, then the row of the post [text]. */
    private fun openFromDynamicTab(text: String): HomeDetailActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(1).performClick()
        waitUntil("the Dynamic tab's rows") { main.find(text) != null }
        rowOf(main.find(text)).performClick()
        return Robolectric.buildActivity(HomeDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun postDetailAndComments() {
        PublicUtil.saveString("privacy", "privacy")
        val me = logIn("13800000801").user_id!!
        val other = account("13800000802").user_id!!
        val id = post(other, "去爬山吗", pics = 2)
        val c1 = reply(id, other, "第一条评论")
        for (i in 1..4) reply(id, me, "回复$i", c1)
        val detail = openFromDynamicTab("去爬山吗")
        waitUntil("the comments") { detail.find("展开2回复") != null }
        // Five in all, one comment plus four replies: the first two replies show and 展开2回复 folds
        // the other two.
        assertEquals(listOf("去爬山吗", "评论5", "第一条评论", "回复1", "回复2", "展开2回复"), rows(detail).take(6))
        rowOf(detail.find("去爬山吗")).findViewById<View>(R.id.iv_pic).performClick()
        assertEquals(other, shadowOf(detail).nextStartedActivity.getStringExtra("userId"))

        detail.findViewById<View>(R.id.ll_comment).performClick()
        send("我也去")
        waitUntil("the new comment") { detail.find("我也去") != null }
        rowOf(detail.find("第一条评论")).performClick()
        // Tapping a comment sets the input's hint to 回复 and that comment's author name.
        assertEquals("回复 用户0802", send("几点出发").hint)
        waitUntil("the reply") { detail.find("几点出发") != null }
        rowOf(detail.find("回复1")).performClick()
        send("八点")
        waitUntil("the reply to a reply") { detail.find("回复 用户0801：八点") != null }
        // The new comment leads the list and a reply to a comment goes right under it. A reply to
        // a reply goes right under the one it answers, prefixed with that reply's author. drop(2)
        // skips the post text and the count.
        assertEquals(listOf("我也去", "第一条评论", "几点出发", "回复1", "回复 用户0801：八点", "回复2", "展开2回复"), rows(detail).drop(2).take(7))

        detail.findViewById<View>(R.id.toolbar_right_img).performClick()
        // Tapping the report popup's root opens PublicDynamicActivity with pagerType 2 and the
        // author as b_user_id.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.performClick()
        val report = shadowOf(detail).nextStartedActivity
        assertEquals(PublicDynamicActivity::class.java.name, report.component!!.className)
        assertEquals(2, report.getIntExtra("pagerType", 0))
        assertEquals(other, report.getStringExtra("b_user_id"))
    }

    /** Opened from a feed row, each page of comments is asked for once, so no page is skipped. */
    @Test
    @Config(qualifiers = "h640dp")
    fun eachPageOfCommentsIsAskedForOnce() {
        PublicUtil.saveString("privacy", "privacy")
        logIn("13800000807")
        val other = account("13800000808").user_id!!
        val id = post(other, "湖边露营")
        for (i in 1..16) reply(id, other, "留言$i")
        reply(id, other, "有空位吗")
        val detail = openFromDynamicTab("湖边露营")
        // server.answered() lists requests as path and query; this keeps the pageNum of each
        // comment-page request for this post.
        val pages = { server.answered().filter { it.startsWith("reply/getAllParentReply content_id=$id&") }.map { it.substringAfter("pageNum=").substringBefore('&') } }
        waitUntil("the first page and the detail") { detail.find("有空位吗") != null && server.answered().any { it.startsWith("reply/CommentAndDTToDetails content_id=$id") } }
        // A real pause, then virtual time on the main looper, gives any second request for a page
        // the chance to arrive before the check.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf("1"), pages())
        val list = detail.findViewById<RecyclerView>(R.id.rv_detail)
        waitUntil("the last page") { list.scrollToPosition(list.adapter!!.itemCount - 1); detail.find("没有更多了") != null }
        // Scrolling to the end asks for pages 1 to 3 once each and in order.
        assertEquals(listOf("1", "2", "3"), pages())
        // Comments come newest first: 有空位吗, then 留言16 down to 留言1.
        assertEquals(listOf("有空位吗") + (16 downTo 1).map { "留言$it" }, detail.items.filterIsInstance<CommentInfo>().map { it.reply_text })
    }

    /** By content_id (a received comment or like): the author gets no report menu, comments page by 15,
     *  an empty comment is refused, replies expand and collapse, and one posted here shows once. */
    @Test
    fun authorOpensDetailByContentId() {
        val me = logIn("13800000803").user_id!!
        val other = account("13800000804").user_id!!
        val id = post(me, "周末骑行")
        for (i in 1..16) reply(id, other, "评论$i")
        val c17 = reply(id, other, "评论17")
        for (i in 1..3) reply(id, me, "谢谢$i", c17)
        // Only content_id is passed, as from a received comment or like.
        val detail = Robolectric.buildActivity(HomeDetailActivity::class.java, Intent().putExtra("content_id", id)).setup().get()
        waitUntil("the first page") { detail.find("评论11") != null }
        val list = detail.findViewById<RecyclerView>(R.id.rv_detail)
        waitUntil("the second page") { list.scrollToPosition(list.adapter!!.itemCount - 1); detail.find("没有更多了") != null }
        assertTrue(rows(detail).containsAll(listOf("评论2", "评论1")))
        list.scrollToPosition(0)
        idle()
        // The count 评论20 covers 17 comments and 3 replies; the newest comment, 评论17, leads.
        assertEquals(listOf("周末骑行", "评论20", "评论17"), rows(detail).take(3))
        // The viewer wrote the post, so the report menu is hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.toolbar_right_img).visibility)

        detail.findViewById<View>(R.id.ll_comment).performClick()
        send("")
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        rowOf(detail.find("谢谢1")).performClick()
        send("明天见")
        waitUntil("the reply") { detail.find("回复 用户0803：明天见") != null }
        // The thread of 评论17 runs from that comment to the first 展开 or 收起 control, inclusive.
        val thread = { rows(detail).let { it.subList(it.indexOf("评论17"), it.indexOfFirst { t -> t.startsWith("展开") || t == "收起" } + 1) } }
        // Of the three earlier replies, two show and one is folded; the reply posted here sits
        // under 谢谢1 and is not counted among the folded.
        assertEquals(listOf("评论17", "谢谢1", "回复 用户0803：明天见", "谢谢2", "展开1回复"), thread())
        detail.find("展开1回复")!!.performClick()
        waitUntil("the replies") { detail.find("收起") != null }
        assertEquals(listOf("评论17", "谢谢1", "回复 用户0803：明天见", "谢谢2", "谢谢3", "收起"), thread())
        detail.find("收起")!!.performClick()
        idle()
        // After collapsing, the control reads 展开2条回复; expanding again lists the reply posted here
        // after 谢谢3, and still only once.
        detail.find("展开2条回复")!!.performClick()
        waitUntil("the replies again") { detail.find("收起") != null }
        assertEquals(listOf("评论17", "谢谢1", "谢谢2", "谢谢3", "回复 用户0803：明天见", "收起"), thread())
    }
}
