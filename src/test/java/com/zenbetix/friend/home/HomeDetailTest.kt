package com.zenbetix.friend.home

import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.util.PublicUtil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class HomeDetailTest : AppTest() {
    private fun post(userId: String, content: String, flag: String = "1", pics: Int = 1): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("user_id", userId).addFormDataPart("content", content).addFormDataPart("flag", flag)
        repeat(pics) {
            body.addFormDataPart("file", "p$it.png", RequestBody.create(MediaType.parse("image/png"), File("stubs/server/data/banner1.png")))
        }
        val request = Request.Builder().url(server.baseUrl() + "/content/publishConten").post(body.build()).build()
        val json = OkHttpClient().newCall(request).execute().body()!!.string()
        return Gson().fromJson(json, Map::class.java)["data"] as String
    }

    private fun reply(contentId: String, userId: String, text: String, replyId: String = "0"): String {
        val json = call("reply/replyComment", "content_id" to contentId, "user_id" to userId, "reply_text" to text, "reply_id" to replyId)
        return (Gson().fromJson(json, Map::class.java)["data"] as Map<*, *>)["reply_id"] as String
    }

    @Test
    fun explore() {
        PublicUtil.saveString("privacy", "privacy")
        val me = logIn("13800000801")
        val other = account("13800000802")
        val id = post(other.user_id!!, "去爬山吗", pics = 2)
        val c1 = reply(id, other.user_id!!, "第一条评论")
        for (i in 1..4) reply(id, me.user_id!!, "回复$i", c1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(1).performClick()
        waitUntil("dynamic rows") { texts(main.window.decorView).contains("去爬山吗") }
        println(dump(main.window.decorView))
    }
}
