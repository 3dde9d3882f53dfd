/*
 * Opens the follow lists with intents and checks the labels on each row. Follows are made on the
 * server through call and from the rows themselves. OtherFollowActivity holds two FansFragment
 * tabs, told apart by type 0 and 1. tab returns a tab's RecyclerView, row finds a laid-out row by
 * the user name it shows, and label reads one button's text only while that button is shown.
 * Changes made in one tab are expected to show in the other without reopening the activity.
 */
package com.zenbetix.friend.me

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.home.FansFragment
import com.zenbetix.friend.window.LoadDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Follows and fans (OtherFollowActivity's two FansFragment tabs, NewsFollowActivity), from their Intents. */
class FollowTest : AppTest() {
    /**
     * Makes [from] follow [to] on the server directly; a null id on either side throws.
     */
    private fun follow(from: String?, to: String?) = call("focus/focusOtherUser", "user_id" to from!!, "b_user_id" to to!!)

    private fun tab(activity: OtherFollowActivity, type: Int) =
        activity.supportFragmentManager.fragments.filterIsInstance<FansFragment>().first { it.type == type }.recyclerview

    private fun row(list: RecyclerView, name: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(name) }

    /**
     * null when the row is not laid out, lacks the view, or the view is hidden.
     */
    private fun label(list: RecyclerView, name: String, id: Int) = row(list, name)?.findViewById<TextView>(id)?.takeIf { it.isShown }?.text?.toString()

    @Test
    fun myFollowsAndFans() {
        val me = logIn("13900000191")
        val p1 = account("13900000192")
        val p2 = account("13900000193")
        follow(me.user_id, p1.user_id); follow(p1.user_id, me.user_id); follow(p2.user_id, me.user_id)
        // An Intent without extras shows the signed-in user's own lists.
        val activity = Robolectric.buildActivity(OtherFollowActivity::class.java, Intent(App.context, OtherFollowActivity::class.java)).setup().get()
        val follows = tab(activity, 0)
        val fans = tab(activity, 1)
        waitUntil("both lists") { row(follows, "用户0192") != null && row(fans, "用户0193") != null }
        assertTrue(texts(activity.window.decorView).containsAll(listOf("用户0191", "关注", "粉丝")))
        assertEquals("相互关注", label(follows, "用户0192", R.id.tv_follow))
        assertEquals("相互关注", label(fans, "用户0192", R.id.tv_ok))
        assertEquals("回关", label(fans, "用户0193", R.id.tv_ok))

        row(follows, "用户0192")!!.findViewById<View>(R.id.tv_follow).performClick()
        waitUntil("unfollowed") { label(follows, "用户0192", R.id.tv_follow) == "关注" }
        // Unfollowing in the follows tab also turns 0192's fan row back to 回关.
        assertEquals("回关", label(fans, "用户0192", R.id.tv_ok))
        row(fans, "用户0193")!!.findViewById<View>(R.id.tv_ok).performClick()
        waitUntil("followed back") { label(fans, "用户0193", R.id.tv_ok) == "相互关注" }
        // The server's type 0 list for me now has 0193 and no longer has 0192.
        assertTrue(call("focus/focusList", "other_user_id" to me.user_id!!, "user_id" to me.user_id!!, "type" to "0").let { it.contains("用户0193") && !it.contains("用户0192") })

        row(follows, "用户0192")!!.findViewById<View>(R.id.iv_pic).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PrivateActivity::class.java.name, opened.component!!.className)
        // Tapping the avatar opens PrivateActivity with that user's id as userId.
        assertEquals(p1.user_id, opened.getStringExtra("userId"))
    }

    @Test
    fun anotherUsersListsHideMyRowAndFollowAcrossTabs() {
        val me = logIn("13900000194")
        val b = account("13900000195")
        val q = account("13900000196")
        follow(b.user_id, q.user_id); follow(q.user_id, b.user_id); follow(me.user_id, b.user_id)
        // page 1 opens on the fans tab; otherLoginInfo and otherUId select whose lists are shown.
        val intent = Intent(App.context, OtherFollowActivity::class.java).putExtra("page", 1).putExtra("otherLoginInfo", b).putExtra("otherUId", b.user_id)
        val activity = Robolectric.buildActivity(OtherFollowActivity::class.java, intent).setup().get()
        val follows = tab(activity, 0)
        val fans = tab(activity, 1)
        waitUntil("both lists") { row(follows, "用户0196") != null && row(fans, "用户0194") != null }
        assertEquals(1, activity.viewpager.currentItem)
        assertEquals("用户0195", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // My own row in another user's list shows no button.
        assertEquals(null, label(fans, "用户0194", R.id.tv_ok))
        assertEquals("关注", label(fans, "用户0196", R.id.tv_ok))
        assertEquals("关注", label(follows, "用户0196", R.id.tv_follow))

        row(fans, "用户0196")!!.findViewById<View>(R.id.tv_ok).performClick()
        // In another user's lists a new follow reads 已关注, not 相互关注, and it shows in both tabs.
        waitUntil("followed") { label(fans, "用户0196", R.id.tv_ok) == "已关注" }
        assertEquals("已关注", label(follows, "用户0196", R.id.tv_follow))
    }

    @Test
    fun refusedFollowClosesTheSpinner() {
        val me = logIn("13900000199")
        val b = account("13900000200")
        val q = account("13900000201")
        follow(b.user_id, q.user_id)
        val intent = Intent(App.context, OtherFollowActivity::class.java).putExtra("otherLoginInfo", b).putExtra("otherUId", b.user_id)
        val follows = tab(Robolectric.buildActivity(OtherFollowActivity::class.java, intent).setup().get(), 0)
        waitUntil("the list") { label(follows, "用户0201", R.id.tv_follow) == "关注" }
        // Following q behind the page's back, so its row still says 关注 when tapped.
        follow(me.user_id, q.user_id)  // followed meanwhile on another phone
        row(follows, "用户0201")!!.findViewById<View>(R.id.tv_follow).performClick()
        val spinner = ShadowDialog.getLatestDialog()
        assertTrue(spinner is LoadDialog && spinner.isShowing)
        waitUntil("the spinner closed") { !spinner.isShowing }
        // After the spinner closes, the row keeps 关注.
        assertEquals("关注", label(follows, "用户0201", R.id.tv_follow))
    }

    @Test
    fun newsFollowListsFansAndFollowsBack() {
        val me = logIn("13900000197")
        val fan = account("13900000198")
        follow(fan.user_id, me.user_id)
        val activity = Robolectric.buildActivity(NewsFollowActivity::class.java).setup().get()
        val list = activity.recyclerview
        waitUntil("the end of the list") { texts(list).contains("没有更多了") }
        @Suppress("UNCHECKED_CAST")
        val items = (list.adapter as com.zenbetix.friend.common.LoadViewAdapter).items
        // The adapter holds only the one fan; the footer text is not an item.
        assertEquals(1, items.size)
        assertEquals("回关", label(list, "用户0198", R.id.tv_ok))
        row(list, "用户0198")!!.findViewById<View>(R.id.tv_ok).performClick()
        waitUntil("followed back") { label(list, "用户0198", R.id.tv_ok) == "相互关注" }
    }
}
