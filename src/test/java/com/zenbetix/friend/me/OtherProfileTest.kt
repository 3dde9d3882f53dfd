/*
 * Tests of PrivateActivity, the profile page reached by tapping a post's avatar on the second
 * bottom tab. openFromAvatar logs in and waits for the post text. It then clicks the iv_pic found
 * under that text's parent and builds PrivateActivity from the intent MainActivity recorded. menu
 * taps the settings icon and then an item inside the latest PopupWindow. One test covers another
 * user's page: the chat intent, that the avatar opens nothing, the report launch, and that
 * blocking closes the page and drops the post from the feed. The other test checks that one's own
 * page hides the menu and chat and opens the editor.
 */
package com.zenbetix.friend.me

import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.home.PublicDynamicActivity
import com.zenbetix.friend.util.PublicUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Another user's profile, opened from an avatar in the Dynamic tab. */
class OtherProfileTest : AppTest() {
    /**
     * Depth-first search for the first TextView whose text matches exactly and which isShown,
     * meaning it and every ancestor are visible; it returns null when there is none, and the block
     * test uses that null as "post gone".
     */
    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Logs [phone] in, starts the app, opens the Dynamic tab and taps the avatar of the post [post]. */
    private fun openFromAvatar(phone: String, post: String): Pair<MainActivity, PrivateActivity> {
        EMClient.getInstance().logout(true)
        PublicUtil.saveString("privacy", "privacy")
        logIn(phone)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(1).performClick()
        // The post list loads asynchronously, so this polls until the text is on screen.
        waitUntil("the post") { find(main.window.decorView, post) != null }
        (find(main.window.decorView, post)!!.parent as View).findViewById<View>(R.id.iv_pic).performClick()
        // The click only records the launch; the page exists once it is built here from that
        // intent.
        val page = Robolectric.buildActivity(PrivateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        return main to page
    }

    private fun menu(page: PrivateActivity, item: Int) {
        page.findViewById<View>(R.id.iv_set).performClick()
        // The popup belongs to the application's shadow, so its latestPopupWindow is read there;
        // item is a view id inside the popup's content.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
    }

    @Test
    fun viewsReportsChatsAndBlocks() {
        val other = account("13700000141")
        call("user/updateUserInformation", "user_id" to other.user_id!!, "user_name" to "阿花", "city" to "成都市", "gender" to "0")
        call("content/publishConten", "user_id" to other.user_id!!, "flag" to "1", "content" to "熊猫基地一日游")
        val (main, page) = openFromAvatar("13700000142", "熊猫基地一日游")
        waitUntil("the header") { "熊猫基地一日游" in texts(page.window.decorView) }
        // No signature was set, so the header holds name, city and the chat button label.
        assertEquals(listOf("阿花", "成都市", "私聊"), texts(page.findViewById(R.id.id_stickynavlayout_topview)))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.iv_set).visibility)

        page.findViewById<View>(R.id.tv_private_chat).performClick()
        val chat = shadowOf(page).nextStartedActivity
        // The chat is addressed by the other user's IM name, with the display name passed
        // alongside.
        assertEquals(other.hx_userName, chat.getStringExtra("conversationId"))
        assertEquals("阿花", chat.getStringExtra("name"))
        // generateSequence stops at the first null and count() forces it, so every launch still
        // queued is drained and the next check sees only new ones.
        generateSequence { shadowOf(page).nextStartedActivity }.count()  // the permission request at start
        page.findViewById<View>(R.id.id_stickynavlayout_topview).findViewById<View>(R.id.iv_pic).performClick()
        // A null proves the tap recorded no launch at all.
        assertNull(shadowOf(page).nextStartedActivity)  // another user's avatar opens no editor

        menu(page, R.id.tv_jubao)
        val report = shadowOf(page).nextStartedActivity
        assertEquals(PublicDynamicActivity::class.java.name, report.component!!.className)
        // The report screen is PublicDynamicActivity in pagerType 2, told which user is reported
        // through b_user_id.
        assertEquals(2, report.getIntExtra("pagerType", 0))
        assertEquals(other.user_id, report.getStringExtra("b_user_id"))

        menu(page, R.id.tv_lahei)
        // Blocking finishes the page and then the main feed, still alive underneath, loses the
        // blocked user's post.
        waitUntil("the page closes") { page.isFinishing }
        waitUntil("the feed drops the post") { find(main.window.decorView, "熊猫基地一日游") == null }
    }

    @Test
    fun ownProfileHidesMoreAndChat() {
        val me = account("13700000143")
        call("content/publishConten", "user_id" to me.user_id!!, "flag" to "1", "content" to "自己的动态")
        val (_, page) = openFromAvatar("13700000143", "自己的动态")
        waitUntil("the header") { "自己的动态" in texts(page.window.decorView) }
        // On one's own page the menu and the chat button are GONE, while the back button stays
        // shown.
        assertEquals(View.GONE, page.findViewById<View>(R.id.iv_set).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_private_chat).visibility)
        assertTrue(page.findViewById<View>(R.id.iv_back).isShown)
        generateSequence { shadowOf(page).nextStartedActivity }.count()  // the permission request at start
        page.findViewById<View>(R.id.id_stickynavlayout_topview).findViewById<View>(R.id.iv_pic).performClick()
        assertEquals(EditActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }
}
