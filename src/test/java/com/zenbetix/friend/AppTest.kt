package com.zenbetix.friend

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.util.PublicUtil
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.FriendServer

/** Base of the app's tests: the server stand-in in-process, the app's base-URL setting pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: FriendServer by lazy {
            FriendServer.start(0).also { System.setProperty("friend.base_url", it.baseUrl()) }
        }

        /** Idles the main looper until [done] holds: the app's calls answer on background threads. */
        fun waitUntil(what: String = "condition", done: () -> Boolean) {
            val end = System.currentTimeMillis() + 15000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            }
            fail("timed out waiting for $what")
        }

        /** The texts a user sees under [view], in order. */
        fun texts(view: View?): List<String> {
            if (view == null || !view.isShown) return emptyList()
            val out = ArrayList<String>()
            if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(texts(view.getChildAt(i)))
            return out
        }

        /** The screen as lines: texts, and the pictures shown. */
        fun dump(view: View?, indent: String = ""): String {
            if (view == null || !view.isShown) return ""
            val sb = StringBuilder()
            when {
                view is TextView && view.text.isNotEmpty() -> sb.append(indent).append(view.text.toString().replace("\n", " ")).append('\n')
                view is ImageView && view.drawable != null && view.width > 0 -> sb.append(indent).append("[picture]\n")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) sb.append(dump(view.getChildAt(i), "$indent  "))
            return sb.toString()
        }

        /** A form call to the server stand-in, as another user's phone would make it. */
        fun call(path: String, vararg fields: Pair<String, String>): String {
            val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
            val request = Request.Builder().url(server.baseUrl() + "/" + path).post(body).build()
            return OkHttpClient().newCall(request).execute().body()!!.string()
        }

        /** Registers [phone] at the server stand-in (code from its SMS log) and returns the account. */
        fun account(phone: String): LoginInfo {
            call("login/getVerificationCode", "phone_number" to phone)
            val json = call("login/loginIn", "phone_number" to phone, "verification_code" to server.lastCode(phone))
            return Gson().fromJson(Gson().fromJson(json, Map::class.java)["data"].let { Gson().toJson(it) }, LoginInfo::class.java)
        }
    }

    @Before
    fun startServer() {
        server
    }

    /** Logs [phone] in the way the app stores a login. */
    fun logIn(phone: String): LoginInfo = account(phone).also { PublicUtil.saveString("loginInfo", Gson().toJson(it)) }
}
