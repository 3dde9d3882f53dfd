/*
 * Plays the whole WeChat sign-in under Robolectric with the real WeChat SDK. LoginActivity sends
 * an auth request to the WeChat package, then fromWeChat launches WXEntryActivity with an auth
 * response as WeChat would, and the next started screen shows where the app went. A new WeChat
 * account is sent to BindPhoneActivity and finishes logging in after an SMS code. An account that
 * already has a phone goes straight to MainActivity, and a cancelled authorisation finishes with
 * no next screen. Network answers are awaited with waitUntil, and the IM client is logged out
 * first so its current user can only come from this login.
 */
package com.zenbetix.friend.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.hyphenate.chat.EMClient
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.BindPhoneActivity
import com.zenbetix.friend.LoginActivity
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.util.PublicUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.tencent.mm.opensdk.channel.a.b as WXChecksum

/** WeChat login through the WeChat SDK, then binding a phone. */
class WeChatLoginTest : AppTest() {
    /** The WeChat app's part: it hands the user's authorisation back to the app's WXEntryActivity. */
    private fun fromWeChat(code: String, errCode: Int = BaseResp.ErrCode.ERR_OK): WXEntryActivity {
        // The given errCode and code, with state "login", are what WXEntryActivity receives. An
        // empty code with ERR_USER_CANCEL makes a cancelled authorisation.
        val resp = SendAuth.Resp().also { it.errCode = errCode; it.code = code; it.state = "login" }
        val content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
        // The _mmessage_ extras carry the message details the SDK checks. The checksum is built
        // from the same content, SDK version and package as the other extras, so those three must
        // change together.
        val intent = Intent(App.context, WXEntryActivity::class.java).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WXChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }

    private fun nextScreen(from: android.app.Activity): Intent? = shadowOf(from).nextStartedActivity

    @Test
    fun weChatLoginBindsPhoneAndLogsIn() {
        EMClient.getInstance().logout(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.tv_wechat).performClick()
        val toWeChat = nextScreen(login)!!
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"))

        val entry = fromWeChat("wx-code-301")
        // The entry activity finishes once the login answer has arrived, and only then is its next
        // screen read.
        waitUntil("the wxLogin answer") { entry.isFinishing }
        val toBind = nextScreen(entry)!!
        assertEquals(BindPhoneActivity::class.java.name, toBind.component!!.className)
        val wxUserId = toBind.getStringExtra("wx_user_id")

        val bind = Robolectric.buildActivity(BindPhoneActivity::class.java, toBind).setup().get()
        val phone = "13900000301"
        bind.findViewById<EditText>(R.id.et_phone).setText(phone)
        bind.findViewById<View>(R.id.tv_get_code).performClick()
        waitUntil("the SMS code") { server.lastCode(phone) != null }
        // Once the code is sent, the get-code button shows a 60-second countdown.
        assertEquals("60秒", bind.findViewById<TextView>(R.id.tv_get_code).text)
        bind.findViewById<EditText>(R.id.et_code).setText(server.lastCode(phone))
        bind.findViewById<View>(R.id.tv_bind).performClick()
        waitUntil("the login stored") { PublicUtil.getLoginInfo() != null }

        val info = PublicUtil.getLoginInfo()!!
        // The stored login keeps the WeChat account's user_id, and the IM client is logged in
        // under its hx_userName.
        assertEquals(wxUserId, info.user_id)
        assertEquals(info.hx_userName, EMClient.getInstance().currentUser)
        assertEquals(MainActivity::class.java.name, nextScreen(bind)!!.component!!.className)
    }

    @Test
    fun boundAccountLogsStraightInAndCancelSendsNothing() {
        EMClient.getInstance().logout(true)
        // A cancelled authorisation finishes at once, with no wait for the network, and opens
        // nothing.
        val cancelled = fromWeChat("", BaseResp.ErrCode.ERR_USER_CANCEL)
        assertTrue(cancelled.isFinishing)
        assertNull(nextScreen(cancelled))

        val wxUserId = fromWeChat("wx-code-302").let { waitUntil("the wxLogin answer") { it.isFinishing }; nextScreen(it)!!.getStringExtra("wx_user_id") }
        val phone = "13900000302"
        // The phone is bound through the API directly, using the SMS code the test server recorded
        // for it.
        call("login/WXBDVerification", "phone_number" to phone, "wx_user_id" to wxUserId!!)
        call("login/WXBDphone", "phone_number" to phone, "third_verification" to server.lastCode(phone), "WxorApple" to "wx")

        // Signing in again with the same WeChat code must now log in the bound account and skip
        // BindPhoneActivity.
        val entry = fromWeChat("wx-code-302")
        waitUntil("the login stored") { PublicUtil.getLoginInfo() != null }
        assertEquals(wxUserId, PublicUtil.getLoginInfo()!!.user_id)
        assertEquals(MainActivity::class.java.name, nextScreen(entry)!!.component!!.className)
    }
}
