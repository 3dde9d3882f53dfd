/*
 * Logs in by phone number and SMS code through the LoginActivity that the Me tab starts.
 * loginScreen() stores the privacy agreement, taps Me on a fresh MainActivity and builds the login
 * screen from the intent it started. type() fills the phone field and, when a code is given, the
 * code field. The real code is read back with server.lastCode, so each test waits for the server
 * to issue it before typing. One test follows a success into the stored login, the chat account,
 * the push alias and the Me tab; the other covers local checks, a refused code and the 60-second
 * resend countdown.
 */
package com.zenbetix.friend

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.window.LoadDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import android.os.Looper

/** Logging in by phone and SMS code from the Me tab. */
class LoginTest : AppTest() {
    private fun loginScreen(): LoginActivity {
        PublicUtil.saveString("privacy", "privacy")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(3).performClick()
        return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * A null code leaves the code field as it is, while "" empties it.
     */
    private fun LoginActivity.type(phone: String, code: String?) {
        findViewById<EditText>(R.id.et_phone).setText(phone)
        code?.let { findViewById<EditText>(R.id.et_code).setText(it) }
    }

    @Test
    fun phoneLoginOpensMainLoggedIn() {
        EMClient.getInstance().logout(true)
        val login = loginScreen()
        val phone = "13900000201"
        login.type(phone, null)
        login.findViewById<View>(R.id.tv_get_code).performClick()
        // The code is issued asynchronously, so the test polls the server until a code for this
        // phone exists.
        waitUntil("the SMS code") { server.lastCode(phone) != null }
        val code = server.lastCode(phone)
        login.type(phone, code)
        login.findViewById<View>(R.id.tv_login).performClick()
        waitUntil("the login stored") { PublicUtil.getLoginInfo() != null }

        val info = PublicUtil.getLoginInfo()!!
        // The default name is 用户 plus the phone's last four digits: 13900000201 gives 用户0201.
        assertEquals("用户0201", info.user_name)
        assertEquals(info.hx_userName, EMClient.getInstance().currentUser)
        // This build is not debuggable: the code and the returned account stay out of the log.
        assertFalse(ShadowLog.getLogs().any { code in it.msg || info.hx_password!! in it.msg })
        assertTrue(login.isFinishing)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Starting MainActivity after login sets the push alias to the user's id; only the latest
        // JPushInterface log line is checked.
        assertTrue(ShadowLog.getLogsForTag("JPushInterface").last().msg.endsWith("(alias ${info.user_id}, stopped false)"))
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(3).performClick()
        assertEquals(3, main.findViewById<ViewPager>(R.id.main_viewpager).currentItem)
        waitUntil("the name on the Me tab") { texts(main.window.decorView).contains("用户0201") }
    }

    @Test
    fun badPhoneOrCodeIsRefused() {
        val login = loginScreen()
        val getCode = login.findViewById<TextView>(R.id.tv_get_code)
        // 1390000020 has ten digits, so both buttons refuse it locally: the same toast, no
        // countdown and no loading dialog.
        login.type("1390000020", "123456")
        getCode.performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        login.findViewById<View>(R.id.tv_login).performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        assertEquals("获取验证码", getCode.text)
        assertFalse(ShadowDialog.getLatestDialog() is LoadDialog)

        val phone = "13900000202"
        login.type(phone, "")
        getCode.performClick()
        waitUntil("the SMS code") { server.lastCode(phone) != null }
        assertEquals("60秒", getCode.text)
        assertFalse(getCode.isClickable)
        login.findViewById<View>(R.id.tv_login).performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog() is LoadDialog)

        // Picks a code that differs from the one issued: 111111 if the issued code is 000000,
        // otherwise 000000.
        val wrong = if (server.lastCode(phone) == "000000") "111111" else "000000"
        login.type(phone, wrong)
        login.findViewById<View>(R.id.tv_login).performClick()
        waitUntil("the server's answer") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(PublicUtil.getLoginInfo())

        // Advancing the main looper by 61 seconds runs the whole 60-second countdown. After it the
        // button reads 重新获取 and takes clicks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("重新获取", getCode.text)
        assertTrue(getCode.isClickable)
    }
}
