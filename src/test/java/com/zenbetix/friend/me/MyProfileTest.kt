/*
 * Robolectric tests of the logged-in user's own Me tab, driven against the test server. Each test
 * first seeds a profile and posts through call(). meTab then logs in, builds MainActivity and
 * switches to the fourth bottom tab. frame idles the main looper and draws the window, so the
 * tests can read real sizes and scroll offsets. The first test checks several things: that the two
 * child lists split posts by their flag, the header texts and gender icon, that a drag pins the
 * tab strip under the title bar, and what the settings and avatar taps launch. The second test
 * checks that a sparse profile hides the signature and uses the other gender icon.
 */
package com.zenbetix.friend.me

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.dynamic.DynamicFragment
import com.zenbetix.friend.home.HomeDynamicFragment
import com.zenbetix.friend.util.PublicUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Me tab of the logged-in user. */
class MyProfileTest : AppTest() {
    /** Starts the app logged in as [phone] and opens the Me tab; lets the pager settle and lay out. */
    private fun meTab(phone: String): MainActivity {
        // Ends any IM session left over from an earlier test before this phone logs in.
        EMClient.getInstance().logout(true)
        // This must run before buildActivity, so the stored value already exists while
        // MainActivity sets up.
        PublicUtil.saveString("privacy", "privacy")
        logIn(phone)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Child 3 of the bottom RadioGroup is the fourth button, the Me tab.
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(3).performClick()
        frame(main)
        return main
    }

    /**
     * Runs one virtual second of main-looper work, then draws the whole decor view into a bitmap
     * of its own size; createBitmap throws on a zero width or height, so the window must already
     * be laid out.
     */
    private fun frame(activity: FragmentActivity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Fakes a vertical finger drag at x, dispatched at the activity so it travels the whole
     * hierarchy: DOWN at fromY, 20 evenly stepped MOVEs 16 ms apart, then UP at toY after 400 ms.
     */
    private fun drag(activity: FragmentActivity, x: Float, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0))
        // Each step is linear in i; for fromY 540 and toY 200, step 10 lands at 540 + (−340)·10/20
        // = 370.
        for (i in 1..20) activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 20, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, toY, 0))
    }

    @Test
    fun showsMyProfileAndPosts() {
        val me = account("13700000131")
        call("user/updateUserInformation", "user_id" to me.user_id!!, "user_name" to "小明", "city" to "杭州市", "gender" to "1", "signature" to "爱旅行")
        // Eight flag-0 posts and one flag-1 post, so each of the two tabs below has content only
        // it should show.
        for (i in 1..8) call("content/publishConten", "user_id" to me.user_id!!, "flag" to "0", "content" to "一起去西湖$i", "city" to "杭州市")
        call("content/publishConten", "user_id" to me.user_id!!, "flag" to "1", "content" to "今天的晚霞")
        val main = meTab("13700000131")
        val page = main.findViewById<ViewGroup>(R.id.sny_layout)
        // The two list fragments live in MeFragment's child manager and are picked by type, not by
        // position.
        val tabs = main.supportFragmentManager.fragments.first { it is MeFragment }.childFragmentManager.fragments
        val jieban = tabs.first { it is HomeDynamicFragment }.requireView()
        val dynamic = tabs.first { it is DynamicFragment }.requireView()
        // Loading is asynchronous, so this polls until the last flag-0 post and the flag-1 post
        // are both on screen.
        waitUntil("both tabs") { "一起去西湖8" in texts(jieban) && "今天的晚霞" in texts(dynamic) }
        assertFalse("今天的晚霞" in texts(jieban))
        assertFalse(texts(dynamic).any { it.startsWith("一起去西湖") })
        // The header texts must appear exactly in this order: name, city, signature.
        assertEquals(listOf("小明", "杭州市", "爱旅行"), texts(page.findViewById(R.id.id_stickynavlayout_topview)))
        // With gender "1" the icon must come from icon_nv, checked through the resource id the
        // drawable was built from.
        assertEquals(R.mipmap.icon_nv, shadowOf(page.findViewById<ImageView>(R.id.iv_sex).drawable).createdFromResId)

        // the user drags the list up: the header scrolls away, the tabs stop under the title bar, the title shows
        frame(main)
        val title = main.findViewById<View>(R.id.iv_title)
        val nav = page.findViewById<View>(R.id.id_stickynavlayout_indicator)
        // The title text is fully transparent before any scroll.
        assertEquals(0f, main.findViewById<View>(R.id.tv_title).alpha)
        val list = jieban.findViewById<View>(R.id.id_stickynavlayout_innerscrollview)
        // The list's window position lets the drag start 40 px inside it and move up by 340 px.
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        drag(main, 100f, at[1] + 40f, at[1] - 300f)
        frame(main)
        // The tab strip's top, less the page's scroll, equals the title bar height, so the strip
        // sits right under the bar.
        assertEquals(title.height, nav.top - page.scrollY)
        assertEquals(1f, main.findViewById<View>(R.id.tv_title).alpha)
        assertEquals("小明", main.findViewById<TextView>(R.id.tv_title).text.toString())

        main.findViewById<View>(R.id.iv_set).performClick()
        // nextStartedActivity pops the recorded launch, so each check reads only the intent the
        // click just before it started.
        assertEquals(SetActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        page.findViewById<View>(R.id.iv_pic).performClick()
        assertEquals(EditActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun hidesWhatTheProfileLacks() {
        val me = account("13700000132")
        call("user/updateUserInformation", "user_id" to me.user_id!!, "user_name" to "阿强", "gender" to "0")
        val main = meTab("13700000132")
        val page = main.findViewById<ViewGroup>(R.id.sny_layout)
        waitUntil("header") { "阿强" in texts(page) }
        // No signature was set, so its view must be GONE rather than empty.
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_signature).visibility)
        // With gender "0" the icon comes from icon_nan.
        assertEquals(R.mipmap.icon_nan, shadowOf(page.findViewById<ImageView>(R.id.iv_sex).drawable).createdFromResId)
    }
}
