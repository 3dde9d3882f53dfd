/*
 * Tests of TopicActivity and MyTopicActivity against the test server. topic builds a TopicActivity
 * from an intent with a name, id, synopsis and count. tab picks the TopicFragment whose "page"
 * argument matches; tab 0 is the newest-posts list and tab 1 puts a replied post first. icon reads
 * the resource id behind a drawable. The tests cover that following toggles the icon and updates
 * an already-open MyTopicActivity live, that a refused follow keeps the old state, and paging and
 * refresh, including a refresh that races a next-page load. pull and refresher stand in for the
 * finger and for the end of the spinner's animation.
 */
package com.zenbetix.friend.me

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.entity.PublicTopicInfo
import com.zenbetix.friend.home.PublicDynamicActivity
import com.zenbetix.friend.home.SearchActivity
import com.zenbetix.friend.home.TopicFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A topic's page (TopicActivity) and the followed topics (MyTopicActivity), from their Intents. */
class TopicTest : AppTest() {
    /**
     * The topic_num extra is fixed at "1" for every test.
     */
    private fun topic(id: String, name: String, synopsis: String) = Robolectric.buildActivity(TopicActivity::class.java,
        Intent(App.context, TopicActivity::class.java).putExtra("topic", name).putExtra("topid", id)
            .putExtra("topic_synopsis", synopsis).putExtra("topic_num", "1")).setup().get()

    /**
     * Compares icons by the resource id a drawable was created from.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * first throws when no tab carries the requested page, and the non-null assertion on arguments
     * throws when a TopicFragment lacks arguments.
     */
    private fun tab(activity: TopicActivity, page: Int) =
        activity.supportFragmentManager.fragments.filterIsInstance<TopicFragment>().first { it.arguments!!.getInt("page") == page }

    @Test
    fun followTopicShowsInMyTopics() {
        val me = logIn("13900000181")
        val other = account("13900000182")
        call("content/publishConten", "user_id" to other.user_id!!, "flag" to "1", "content" to "一起出发 #自驾游# 川藏线")
        val myTopics = Robolectric.buildActivity(MyTopicActivity::class.java).setup().get()
        // MyTopicActivity is opened before any follow and never rebuilt, so later row changes
        // prove it updates while open.
        waitUntil("the empty placeholder") { myTopics.findViewById<View>(R.id.fl_no_data).isShown }

        val activity = topic("2", "自驾游", "找人一起自驾，路上不孤单")
        val follow = activity.findViewById<ImageView>(R.id.iv_follow)
        // each page's answer sets the follow state, so both tabs end paging before the tap
        waitUntil("the post in both tabs, their last pages and the follow state") {
            // Tab 1 only needs some items, while both tabs must show their end-of-list footer
            // before the tap.
            texts(tab(activity, 0).view).contains("一起出发 #自驾游# 川藏线") && tab(activity, 1).multiTypeAdapter.items.isNotEmpty() &&
                (0..1).all { texts(tab(activity, it).view).contains("没有更多了") } && follow.isShown
        }
        assertTrue(texts(activity.window.decorView).containsAll(listOf("自驾游", "找人一起自驾，路上不孤单", "最新发布", "最新回复")))
        // icon_about_other marks "not followed" and icon_topic_follow marks "followed".
        assertEquals(R.mipmap.icon_about_other, icon(follow))

        follow.performClick()
        waitUntil("followed") { icon(follow) == R.mipmap.icon_topic_follow }
        waitUntil("the row in my topics") { texts(myTopics.window.decorView).contains("自驾游") }
        assertFalse(myTopics.findViewById<View>(R.id.fl_no_data).isShown)
        // The server confirms the follow, not just the UI.
        assertTrue(call("topic/focusTopicList", "user_id" to me.user_id!!).contains("自驾游"))

        follow.performClick()
        waitUntil("unfollowed") { icon(follow) == R.mipmap.icon_about_other }
        waitUntil("the row gone") { !texts(myTopics.window.decorView).contains("自驾游") }
        // After unfollowing, the server reports isFocus as "0" for topic 2.
        assertTrue(call("topic/getOneALLtopic", "user_id" to me.user_id!!, "topic_id" to "2").contains("\"isFocus\":\"0\""))

        activity.findViewById<View>(R.id.iv_search).performClick()
        // Search receives the topic id as its topicId extra.
        assertEquals("2", shadowOf(activity).nextStartedActivity.also { assertEquals(SearchActivity::class.java.name, it.component!!.className) }.getStringExtra("topicId"))
        activity.findViewById<View>(R.id.iv_edit).performClick()
        val compose = shadowOf(activity).nextStartedActivity
        assertEquals(PublicDynamicActivity::class.java.name, compose.component!!.className)
        // The compose screen receives the topic as a serialized PublicTopicInfo with id 2.
        assertEquals("2", (compose.getSerializableExtra("topic") as PublicTopicInfo).topic_id)
    }

    @Test
    fun myTopicsListsFollowedAndOpensOne() {
        val me = logIn("13900000183")
        call("topic/focusTopic", "user_id" to me.user_id!!, "topic_id" to "3")
        val myTopics = Robolectric.buildActivity(MyTopicActivity::class.java).setup().get()
        waitUntil("the followed topic") { texts(myTopics.window.decorView).contains("美食打卡") }
        // Row 0 is the only followed topic.
        val row = myTopics.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview).getChildAt(0)
        row.performClick()
        val opened = shadowOf(myTopics).nextStartedActivity
        assertEquals(TopicActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(TopicActivity::class.java, opened).setup().get()
        val follow = activity.findViewById<ImageView>(R.id.iv_follow)
        waitUntil("the followed icon") { follow.isShown }
        // The page opened from the list shows the followed icon from the start.
        assertEquals(R.mipmap.icon_topic_follow, icon(follow))
        assertTrue(texts(activity.window.decorView).contains("旅途中的地道美食"))
    }

    @Test
    fun refusedFollowKeepsTheIcon() {
        val me = logIn("13900000185")
        val myTopics = Robolectric.buildActivity(MyTopicActivity::class.java).setup().get()
        val activity = topic("3", "美食打卡", "旅途中的地道美食")
        val follow = activity.findViewById<ImageView>(R.id.iv_follow)
        waitUntil("the follow state") { follow.isShown }
        // Real time lets the server answer both tabs, and the idle then runs their callbacks.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()  // both tabs answered
        // The server now says followed while the page still holds "0", so this tap asks for a
        // follow the server refuses.
        call("topic/focusTopic", "user_id" to me.user_id!!, "topic_id" to "3")  // followed meanwhile on another phone
        follow.performClick()
        // The follow button becomes clickable again once the answer has been handled.
        waitUntil("the answer") { follow.isClickable }
        assertEquals(R.mipmap.icon_about_other, icon(follow))
        assertEquals("0", activity.isFocus)
        // The refused follow adds nothing, so MyTopicActivity keeps its empty placeholder.
        assertTrue(myTopics.findViewById<View>(R.id.fl_no_data).isShown)
    }

    @Test
    fun pagesRefreshAndNewestReplyTab() {
        val me = logIn("13900000184")
        // Sixteen posts with a page size of 15 give a full first page and one post on page 2.
        for (i in 1..16) call("content/publishConten", "user_id" to me.user_id!!, "flag" to "1", "content" to "第${i}篇 #周末去哪儿#")
        // The only post on page 2 is the oldest; a reply to it makes it lead the newest-reply tab.
        val oldest = Regex("\"content_id\":\"(\\d+)\"").find(call("content/getAllDT", "user_id" to me.user_id!!, "pageNum" to "2", "pageSize" to "15"))!!.groupValues[1]
        call("reply/replyComment", "content_id" to oldest, "user_id" to me.user_id!!, "reply_text" to "还有人去吗", "reply_id" to "0")
        val activity = topic("1", "周末去哪儿", "分享周末出行的好去处")
        val newest = tab(activity, 0)
        val list = newest.rv_dynamic!!
        // The first page holds exactly 15 items.
        waitUntil("the first page") { newest.multiTypeAdapter.items.size == 15 }
        list.scrollToPosition(15)
        // Appended items move the end, so every poll scrolls to the current last row until the
        // end-of-list footer appears.
        waitUntil("the second page") { list.scrollToPosition(list.adapter!!.itemCount - 1); texts(list).contains("没有更多了") }
        // Page 2 adds the 16th item.
        assertEquals(16, newest.multiTypeAdapter.items.size)
        call("content/publishConten", "user_id" to me.user_id!!, "flag" to "1", "content" to "第17篇 #周末去哪儿#")
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        // A refresh after a 17th post reloads page 1: 15 items, newest first.
        pull(newest.swipeRefreshLayout)
        waitUntil("the refreshed list") { (newest.multiTypeAdapter.items.first() as HomeInfo).content == "第17篇 #周末去哪儿#" }
        assertEquals(15, newest.multiTypeAdapter.items.size)
        // The reply moved post 1 to the head of the reply tab.
        assertEquals("第1篇 #周末去哪儿#", (tab(activity, 1).multiTypeAdapter.items.first() as HomeInfo).content)

        // a refresh while the next page is on its way: that page's late answer doesn't take the first page's place
        val asked = { n: Int -> server.answered().count { it.startsWith("topic/getOneALLtopic pageNum=$n&") && "recent_Content=0&" in it } }
        // waits for the server's answer without idling the main looper, so the app handles no answer yet
        val answered = { n: Int, before: Int -> val end = System.currentTimeMillis() + 15000
            while (asked(n) == before) { assertTrue("page $n answered", System.currentTimeMillis() < end); Thread.sleep(20) } }
        // Request counts from before, so answered() can spot the next page-2 and page-1 answers.
        val (twos, ones) = asked(2) to asked(1)
        // The load-more request is issued by the scroll and idle, both run while holding the
        // server's monitor.
        synchronized(server) { list.scrollToPosition(list.adapter!!.itemCount - 1); shadowOf(Looper.getMainLooper()).idle() }
        answered(2, twos)
        Thread.sleep(500)
        // Refreshes directly while page 2's answer has not yet been handled on the main looper.
        refresher(newest.swipeRefreshLayout).onRefresh()
        answered(1, ones)
        Thread.sleep(300)
        // Runs both pending answers in whatever order they were queued.
        shadowOf(Looper.getMainLooper()).idle()
        // the first page, and page 2 after it if its answer came last
        val shown = newest.multiTypeAdapter.items.map { (it as HomeInfo).content }
        // The list must be an unbroken run counting down from post 17; for example, 15 items give
        // 17 down to 3, and 16 items give 17 down to 2.
        assertEquals((17 downTo 18 - shown.size).map { "第${it}篇 #周末去哪儿#" }, shown)
    }

    /** A finger dragging [view] down from its top, as for pull-to-refresh. */
    private fun pull(view: View) {
        // Drags down from y 10 in 20 moves of 30 px each, 10 ms apart, to 610 at 250 ms, then
        // idles; the layout must then be refreshing before the listener is called by hand.
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (i in 1..20) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10f + i * 30, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 610f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view is SwipeRefreshLayout && view.isRefreshing)
        refresher(view as SwipeRefreshLayout).onRefresh()
    }

    /** Robolectric draws no frames, so the spinner's animation never ends to call this listener: tests call it as its end would. */
    private fun refresher(view: SwipeRefreshLayout) =
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(view) as SwipeRefreshLayout.OnRefreshListener
}
