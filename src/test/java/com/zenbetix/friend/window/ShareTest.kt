/*
 * Drives TopicActivity's share dialog under Robolectric and checks what leaves the app. openShare
 * clicks the more icon and returns the dialog just shown. sentToWeChat takes the next started
 * intent, which must target the WeChat package, and rebuilds the SDK request from its extras. Each
 * dialog action dismisses the dialog, so each check opens a fresh one first.
 */
package com.zenbetix.friend.window

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.home.PublicDynamicActivity
import com.zenbetix.friend.me.TopicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** ShareDialog opened from TopicActivity's share icon; WeChat requests go through the real SDK (WeChat absent). */
class ShareTest : AppTest() {
    /**
     * Looks up iv_more only inside the parent of iv_back, so just that container is searched. The
     * cast fails the test when the latest dialog is not a ShareDialog.
     */
    private fun openShare(activity: TopicActivity): ShareDialog {
        (activity.findViewById<View>(R.id.iv_back).parent as View).findViewById<View>(R.id.iv_more).performClick()
        return ShadowDialog.getLatestDialog() as ShareDialog
    }

    /** The request the SDK handed to WeChat's activity. */
    private fun sentToWeChat(activity: TopicActivity): SendMessageToWX.Req {
        // nextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // following launch. A missing intent or component throws and fails the test.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.tencent.mm", intent.component!!.packageName)
        // Rebuilding the request from the intent's extras reads back what the SDK put there, so
        // the assertions below see the fields the dialog set.
        return SendMessageToWX.Req(intent.extras)
    }

    @Test
    fun shareTopicToChatAndTimeline() {
        // topid 3 is the id the shared link must carry as topic_id. topic_num is sent here but not
        // in the report test.
        val activity = Robolectric.buildActivity(TopicActivity::class.java, Intent(App.context, TopicActivity::class.java)
            .putExtra("topic", "美食打卡").putExtra("topid", "3").putExtra("topic_synopsis", "旅途中的地道美食").putExtra("topic_num", "0")).setup().get()
        // The expected link is the test server's base URL plus the H5 page for topic_id 3.
        val url = server.baseUrl() + "/HFive/index.html?topic_id=3"
        var dialog = openShare(activity)
        // tv_wechat shares to a chat (WXSceneSession); tv_friend below shares to the timeline.
        dialog.findViewById<View>(R.id.tv_wechat).performClick()
        assertFalse(dialog.isShowing)
        val chat = sentToWeChat(activity)
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene)
        // A chat title only starts with #, while the timeline title below is wrapped as #美食打卡#.
        assertEquals("#美食打卡", chat.message.title)
        assertEquals("旅途中的地道美食", chat.message.description)
        assertEquals(url, (chat.message.mediaObject as WXWebpageObject).webpageUrl)
        // The thumbnail is checked against the app logo by decoded width only.
        val logo = BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_logo)
        val thumb = BitmapFactory.decodeByteArray(chat.message.thumbData, 0, chat.message.thumbData.size)
        assertEquals(logo.width, thumb.width)

        // The first dialog is already dismissed, so a new one is opened for the timeline share.
        dialog = openShare(activity)
        dialog.findViewById<View>(R.id.tv_friend).performClick()
        assertFalse(dialog.isShowing)
        val timeline = sentToWeChat(activity)
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene)
        assertEquals("#美食打卡#", timeline.message.title)
        assertEquals(url, (timeline.message.mediaObject as WXWebpageObject).webpageUrl)
    }

    @Test
    fun reportOpensOnlyForAUser() {
        val activity = Robolectric.buildActivity(TopicActivity::class.java, Intent(App.context, TopicActivity::class.java)
            .putExtra("topic", "美食打卡").putExtra("topid", "3").putExtra("topic_synopsis", "旅途中的地道美食")).setup().get()
        // With no user_id set on the dialog, the report action only dismisses it and starts no
        // screen.
        var dialog = openShare(activity)
        dialog.findViewById<View>(R.id.tv_jubao).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        dialog = openShare(activity)
        // Setting user_id on the dialog lets the report screen open, carrying pagerType 2 and the
        // same id as b_user_id.
        dialog.user_id = "42"
        dialog.findViewById<View>(R.id.tv_jubao).performClick()
        assertFalse(dialog.isShowing)
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(PublicDynamicActivity::class.java.name, report.component!!.className)
        // getIntExtra's default 0 differs from the expected 2, so a missing extra fails this
        // check.
        assertEquals(2, report.getIntExtra("pagerType", 0))
        assertEquals("42", report.getStringExtra("b_user_id"))
    }
}
