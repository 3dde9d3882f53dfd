package com.zenbetix.friend.home

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zenbetix.friend.common.network.WebViewActivity
import com.zenbetix.friend.view.ultraviewpager.UltraViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class HomeFeedTest : AppTest() {
    /** Scrolls [list] to its end until the footer shows [footer]. */
    private fun scrollToEnd(list: RecyclerView, footer: String) = waitUntil("footer $footer") {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        texts(list).lastOrNull() == footer
    }

    /** The user drags [view] down with a finger. */
    private fun pull(view: View) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (i in 1..20) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10f + i * 30, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 610f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // a device ends the spinner's animation while drawing; Robolectric runs it without that call
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke((view as ViewGroup).getChildAt(0))
    }

    @Test
    fun homeFeed() {
        val other = account("13800054201")
        val first = companionPost(other, "苍山徒步 0")
        for (i in 1..16) companionPost(other, "苍山徒步 $i")
        call("reply/replyComment", "content_id" to first, "user_id" to other.user_id!!, "reply_text" to "还有位置吗", "reply_id" to "0")
        logIn("13800054202")
        val main = openApp()
        answerPermissions(main, true)
        gpsFix(30.2741, 120.1551)
        val list = homeList(main, 0)
        waitUntil("the feed") { texts(list).contains("苍山徒步 16") }
        println(dump(main.window.decorView))

        // banners: the page with a url opens it, the one without does nothing
        val banner = main.findViewById<UltraViewPager>(R.id.id_stickynavlayout_topview)
        val dots = banner.getChildAt(1) // the indicator as HomeFragment built it: 2 dots at the bottom, 5dp above the edge
        assertEquals(listOf(10, 4, banner.height - 5), listOf(dots.width, dots.height, dots.bottom))
        val pager = banner.getChildAt(0) as ViewPager
        fun tapBanner(page: Int) {
            pager.setCurrentItem(page, false)
            shadowOf(Looper.getMainLooper()).idle()
            (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }.findViewById<ImageView>(R.id.iv_banner).performClick()
        }
        tapBanner(0)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(server.baseUrl() + "/data/banner1.png", web.getStringExtra("url"))
        shadowOf(main).clearNextStartedActivities()
        tapBanner(1)
        assertNull(shadowOf(main).nextStartedActivity)

        // load-more to the end
        scrollToEnd(list, "没有更多了")
        assertEquals("苍山徒步 0", texts(list).dropLast(1).last { it.startsWith("苍山徒步") })
        // pull-to-refresh shows a post made meanwhile
        companionPost(other, "洱海环湖")
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        pull(list.parent as View)
        waitUntil("the refreshed feed") { texts(list).contains("洱海环湖") }

        // 最近回复: the post with the latest reply first
        main.findViewById<ViewGroup>(R.id.id_stickynavlayout_indicator).let { ind ->
            fun find(v: View): View? = if (v is android.widget.TextView && v.text == "最近回复") v else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
            find(ind)!!.performClick()
        }
        assertEquals(1, main.findViewById<ViewPager>(R.id.id_stickynavlayout_viewpager).currentItem)
        val recent = homeList(main, 1)
        waitUntil("最近回复") { texts(recent).firstOrNull { it.startsWith("苍山徒步") || it.startsWith("洱海") } == "苍山徒步 0" }
    }

    @Test
    fun withoutLocationPermissionTheListAsksForIt() {
        val main = openApp()
        answerPermissions(main, false)
        val list = homeList(main, 0)
        println(dump(list))
        assertEquals(listOf("开启定位权限，查看同城的结伴和动态", "去开启"), texts(list))
        list.findViewById<View>(R.id.tv_open).performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + main.packageName, settings.dataString)
    }
}
