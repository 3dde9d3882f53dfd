/*
 * Starts MainActivity under Robolectric as a user who has not yet agreed to the privacy terms, and
 * checks what the PrivacyPolicyDialog holds back. launch() builds the launcher through its whole
 * setup, and privacyDialog() takes the newest dialog and fails unless it is a showing
 * PrivacyPolicyDialog. Both tests rely on no "privacy" value being stored when they first launch.
 * Agreeing stores one, and a later launch in the same test reads it.
 */
package com.zenbetix.friend

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import com.zenbetix.friend.common.App
import com.zenbetix.friend.me.ContentActivity
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.window.PrivacyPolicyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The launcher's first start, the privacy dialog and the logged-out tabs. */
class FirstStartTest : AppTest() {
    /**
     * setup() runs create, start and resume, so by the time get() returns the dialog is already
     * showing.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

    private fun privacyDialog(): PrivacyPolicyDialog {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("privacy dialog shown", dialog is PrivacyPolicyDialog && dialog.isShowing)
        return dialog as PrivacyPolicyDialog
    }

    @Test
    fun firstStartAgreeShowsTabs() {
        JPushInterface.onPause(App.context)
        val main = launch()
        val dialog = privacyDialog()
        // While the dialog is up the pager has no adapter; the four tab pages are only built after
        // agreement.
        assertNull(main.findViewById<ViewPager>(R.id.main_viewpager).adapter)
        dialog.findViewById<View>(R.id.tv_agree).performClick()

        assertFalse(dialog.isShowing)
        // Agreeing stores the key's own name as its value; the decline test reads "" for the same
        // key when nothing was stored.
        assertEquals("privacy", PublicUtil.getString("privacy"))
        assertFalse(JPushInterface.isPushStopped(main))
        val tabs = main.findViewById<RadioGroup>(R.id.rg_parent)
        assertEquals(listOf("首页", "动态", "消息", "我的"), texts(tabs))
        val pager = main.findViewById<ViewPager>(R.id.main_viewpager)
        assertEquals(4, pager.adapter!!.count)

        // logged out: Dynamic opens, Me opens LoginActivity and Dynamic stays the tab shown
        tabs.getChildAt(1).performClick()
        // Logged out, tapping Me starts LoginActivity instead of switching tabs: the pager stays
        // on item 1 and the Dynamic button stays checked.
        tabs.getChildAt(3).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(1, pager.currentItem)
        assertTrue((tabs.getChildAt(1) as RadioButton).isChecked)

        // a later start shows no dialog and the tabs at once
        val again = launch()
        // No new dialog was created: the stored agreement outlives the first activity, so the
        // second launch builds its four pages at once.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(4, again.findViewById<ViewPager>(R.id.main_viewpager).adapter!!.count)
    }

    @Test
    fun privacyLinksOpenPagesAndDeclineClosesApp() {
        val main = launch()
        val dialog = privacyDialog()
        val text = dialog.findViewById<TextView>(R.id.tv_content)
        // Spans are sorted by their start offset so the titles below follow their order in the
        // text.
        val spans = (text.text as Spanned).let { s -> s.getSpans(0, s.length, ClickableSpan::class.java).sortedBy { s.getSpanStart(it) } }
        val titles = spans.map { span ->
            span.onClick(text)
            // nextStartedActivity removes the intent it returns, so each span's click is matched
            // with the page it started.
            val page = Robolectric.buildActivity(ContentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            texts(page.findViewById(R.id.title_bar)).first()
        }
        assertEquals(listOf("用户协议", "隐私政策"), titles)

        dialog.findViewById<View>(R.id.tv_unagree).performClick()
        assertTrue(main.isFinishing)
        assertEquals("", PublicUtil.getString("privacy"))
    }
}
