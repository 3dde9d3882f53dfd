/*
 * Covers the Dynamic tab of MainActivity, with data put on the server before the activity starts.
 * start() stores the privacy agreement, builds the launcher and taps the tab at the given index.
 * dynamicTab() finds the DynamicFragment among the activity's fragments, contents() reads the
 * content of each adapter item in order, and opened() takes the next intent the activity started.
 * The tests page the list to its end and refresh it, like and unlike a row, delete the user's own
 * posts from the Me tab's pages, and tap rows while logged out.
 */
package com.zenbetix.friend.dynamic

import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.LoginActivity
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.home.find
import com.zenbetix.friend.home.post
import com.zenbetix.friend.home.rowOf
import com.zenbetix.friend.me.MeFragment
import com.zenbetix.friend.util.PublicUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DynamicTabTest : AppTest() {
    private fun start(tab: Int): MainActivity {
        PublicUtil.saveString("privacy", "privacy")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(tab).performClick()
        return main
    }

    private fun MainActivity.dynamicTab() = supportFragmentManager.fragments.filterIsInstance<DynamicFragment>().first()
    /**
     * Every adapter item is cast to HomeInfo, so the list must hold no other item type.
     */
    private fun DynamicFragment.contents() = multiTypeAdapter.items.map { (it as HomeInfo).content }
    private fun MainActivity.opened(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun dynamicTabPagesAndReloads() {
        logIn("13800000811")
        val other = account("13800000812").user_id!!
        // The flag 0 post must stay off this tab; the 16 posts with the default flag 1 are paged
        // until the 没有更多了 footer shows.
        post(other, "结伴去西藏", flag = "0")
        for (i in 1..16) post(other, "动态$i")
        val main = start(1)
        val tab = main.dynamicTab()
        val list = tab.rv_dynamic!!
        waitUntil("the first page") { main.find("动态16") != null }
        // Each poll scrolls to the current last item, which lets the list ask for the next page,
        // until the 没有更多了 footer is shown.
        waitUntil("the last page") { list.scrollToPosition(list.adapter!!.itemCount - 1); main.find("没有更多了") != null }
        // Newest first: 动态16 comes before 动态1.
        assertTrue(tab.contents().indexOf("动态16") < tab.contents().indexOf("动态1"))
        assertFalse(tab.contents().contains("结伴去西藏"))

        post(other, "新动态")
        // No drag is simulated here. The listener is read from SwipeRefreshLayout's private
        // mListener field and called as a pull would call it.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(tab.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the new post") { list.scrollToPosition(0); main.find("新动态") != null }
        assertEquals(listOf("新动态", "动态16"), tab.contents().take(2))
        assertFalse(tab.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun rowsLikeOpenAndDelete() {
        val me = logIn("13800000813").user_id!!
        val other = account("13800000814").user_id!!
        post(me, "我的结伴", flag = "0")
        post(me, "我的动态")
        post(other, "看日出")
        val main = start(1)
        waitUntil("the rows") { main.find("看日出") != null }
        val like = { rowOf(main.find("看日出")).findViewById<TextView>(R.id.tv_link) }
        // A like goes from 0 to 1 with the checked icon, and a second tap takes it back;
        // createdFromResId tells which mipmap the icon came from.
        assertEquals("0", like().text)
        like().performClick()
        waitUntil("the like") { like().text == "1" }
        assertEquals(R.mipmap.icon_zan_check, shadowOf(like().compoundDrawables[0]).createdFromResId)
        like().performClick()
        waitUntil("the unlike") { like().text == "0" }
        assertEquals(R.mipmap.icon_zan, shadowOf(like().compoundDrawables[0]).createdFromResId)

        rowOf(main.find("看日出")).findViewById<View>(R.id.iv_pic).performClick()
        assertEquals(other, main.opened().getStringExtra("userId"))

        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(3).performClick()
        // The Me tab's pages are its child fragments; the loop polls for whichever page shows the
        // text, since the post may be on any of them.
        val mine = main.supportFragmentManager.fragments.filterIsInstance<MeFragment>().first().childFragmentManager.fragments
        for (text in listOf("我的动态", "我的结伴")) {
            var page: View? = null
            waitUntil("my $text") { page = mine.firstOrNull { f -> f.view?.let { find(it, text) } != null }?.view; page != null }
            rowOf(find(page!!, text)).findViewById<View>(R.id.iv_more).performClick()
            // The popup opened by the row's more button is clicked at its root view, after which
            // the row must leave that page.
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.performClick()
            waitUntil("the row to leave") { find(page!!, text) == null }
        }
        // Deleting on the Me tab also takes 我的动态 out of the Dynamic tab's items.
        waitUntil("the Dynamic tab to reload") { !main.dynamicTab().contents().contains("我的动态") }
    }

    /** Logged out, the row, avatar and like open the login; a like the server refuses leaves the count. */
    @Test
    fun rowTapsNeedALoginAndAFailedLikeChangesNothing() {
        val other = account("13800000815").user_id!!
        val gone = post(other, "路过")
        val main = start(1)
        waitUntil("the row") { main.find("路过") != null }
        val row = rowOf(main.find("路过"))
        // Logged out, the row, its avatar and its like button each start LoginActivity.
        for (view in listOf(row, row.findViewById(R.id.iv_pic), row.findViewById<View>(R.id.tv_link))) {
            view.performClick()
            assertEquals(LoginActivity::class.java.name, main.opened().component!!.className)
        }

        logIn("13800000816")
        // The post is deleted on the server after its row is shown, so the like sent after logging
        // in is refused.
        call("content/delMYContentOrDT", "content_id" to gone)
        row.findViewById<View>(R.id.tv_link).performClick()
        // linkEnable turning true on the row's item marks the refused like as finished; the count
        // must still read 0.
        waitUntil("the refused like") { (main.dynamicTab().multiTypeAdapter.items.first { (it as HomeInfo).content_id == gone } as HomeInfo).linkEnable }
        assertEquals("0", (row.findViewById<TextView>(R.id.tv_link)).text)
    }
}
