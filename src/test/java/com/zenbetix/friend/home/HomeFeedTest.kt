/*
 * Drives the Home tab's feed in a launcher started with openApp(), a permission answer and, where
 * granted, a GPS fix, all from helpers in this package. homeFeed checks the banners and their
 * dots, pages the 最新发布 list to its end, refreshes it by a drag and switches to 最近回复. The other
 * test checks the prompt row shown when location is refused. idle(ms) advances the main looper's
 * clock, so delayed work and animations run without waiting in real time.
 */
package com.zenbetix.friend.home

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.WebViewActivity
import com.zenbetix.friend.entity.HomeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class HomeFeedTest : AppTest() {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The user drags the list of [swipe] down. */
    private fun pull(swipe: ViewGroup) {
        // One drag: down at y 10, twenty moves of 30 px every 10 ms, up at y 610, so 600 px in 220
        // ms.
        val t = SystemClock.uptimeMillis()
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        for (i in 1..20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100f, 10f + i * 30, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100f, 610f, 0))
        // One second of looper time lets the release settle and the refresh start.
        idle(1000)
        // a device ends the spinner's animation while drawing; Robolectric runs it without that call
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it !is RecyclerView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun homeFeed() {
        val other = account("13800054201")
        val first = companionPost(other, "苍山徒步 0")
        for (i in 1..16) companionPost(other, "苍山徒步 $i")
        // Only the oldest post, 苍山徒步 0, gets a reply, so it must lead the 最近回复 list.
        call("reply/replyComment", "content_id" to first, "user_id" to other.user_id!!, "reply_text" to "还有位置吗", "reply_id" to "0")
        logIn("13800054202")
        val main = openApp()
        answerPermissions(main, true)
        gpsFix(30.2741, 120.1551)
        val list = homeList(main, 0)
        waitUntil("the feed") { texts(list).contains("苍山徒步 16") }

        // banners with their dots (2, at the bottom, 5dp up); one with a url opens it, one without does nothing
        val banner = main.findViewById<ViewGroup>(R.id.id_stickynavlayout_topview)
        val dots = banner.getChildAt(1)
        assertEquals(listOf(10, 4, banner.height - 5), listOf(dots.width, dots.height, dots.bottom))
        val pager = banner.getChildAt(0) as ViewPager
        // Jumps to the page without animation, then taps the banner image of the child whose left
        // edge equals the pager's scroll offset, which is the one on screen.
        fun tapBanner(page: Int) {
            pager.setCurrentItem(page, false)
            idle(0)
            (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }.findViewById<View>(R.id.iv_banner).performClick()
        }
        tapBanner(0)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(server.baseUrl() + "/data/banner1.png", web.getStringExtra("url"))
        // Cleared so the null check below sees only what the second banner did.
        shadowOf(main).clearNextStartedActivities()
        tapBanner(1)
        assertNull(shadowOf(main).nextStartedActivity)

        // Each poll scrolls to the last item and gives the list 50 ms to load the next page.
        waitUntil("the end of the feed") {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            idle(50)
            texts(list).lastOrNull() == "没有更多了"
        }
        // All 17 苍山徒步 posts are loaded, once each, across the pages.
        assertEquals(17, (list.adapter as LoadViewAdapter).items.count { (it as HomeInfo).content!!.startsWith("苍山徒步") })

        companionPost(other, "洱海环湖")
        // The list must be at its top, or the drag scrolls it instead of refreshing.
        list.scrollToPosition(0)
        idle(50)
        pull(list.parent as ViewGroup)
        waitUntil("the refreshed feed") { texts(list).contains("洱海环湖") }

        // 最近回复: the post with the latest reply first
        views(main.findViewById(R.id.id_stickynavlayout_indicator)).first { it is TextView && it.text == "最近回复" }.performClick()
        assertEquals(1, main.findViewById<ViewPager>(R.id.id_stickynavlayout_viewpager).currentItem)
        waitUntil("最近回复") { texts(homeList(main, 1)).firstOrNull { it.startsWith("苍山徒步") || it.startsWith("洱海") } == "苍山徒步 0" }
    }

    @Test
    fun withoutLocationPermissionTheListAsksForIt() {
        val main = openApp()
        answerPermissions(main, false)
        val list = homeList(main, 0)
        // With location refused, the feed is replaced by a single prompt row.
        assertEquals(listOf("开启定位权限，查看同城的结伴和动态", "去开启"), texts(list))
        list.findViewById<View>(R.id.tv_open).performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + main.packageName, settings.dataString)
    }
}
