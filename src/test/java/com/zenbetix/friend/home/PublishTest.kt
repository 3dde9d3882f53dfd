package com.zenbetix.friend.home

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenbetix.friend.home.adapter.PublicAdapter
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class PublishTest : AppTest() {
    /** The user's photos, where the picker finds them. */
    private fun photos(count: Int) {
        val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        for (i in 1..count) ImageIO.write(BufferedImage(40 + i, 30, BufferedImage.TYPE_INT_RGB), "png", File(dir, "photo$i.png"))
    }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Taps the add slot of [page], answers the permission dialog if asked, ticks [count] photos and confirms. */
    private fun pick(page: Activity, count: Int): String {
        val grid = page.findViewById<RecyclerView>(R.id.rv_image)
        val asked = shadowOf(page).lastRequestedPermission
        grid.getChildAt(grid.childCount - 1).findViewById<View>(R.id.image).performClick()
        if (shadowOf(page).lastRequestedPermission !== asked) answerPermissions(page, true)
        val pick = generateSequence { shadowOf(page).nextStartedActivityForResult }.first { it.intent.component?.className == MatisseActivity::class.java.name }
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, pick.intent).setup().get()
        val bar = texts(picker.window.decorView).first()
        views(picker.window.decorView).filterIsInstance<CheckBox>().take(count).forEach { it.performClick() }
        views(picker.window.decorView).first { it is TextView && it.text == "确定" }.performClick()
        shadowOf(page).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return bar
    }

    private fun slots(page: Activity) =
        (page.findViewById<RecyclerView>(R.id.rv_image).adapter as PublicAdapter).list.map { if (it.isEmpty()) "add" else "picture" }

    @Test
    fun publishCompanionPost() {
        logIn("13800054301")
        photos(3)
        val main = openApp()
        answerPermissions(main, true)
        gpsFix(30.2741, 120.1551)
        main.findViewById<View>(R.id.tv_public).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_jieban).performClick()
        val page = Robolectric.buildActivity(PublicDynamicActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        println(dump(page.window.decorView))
        pick(page, 2)
        waitUntil("the pictures") { slots(page) == listOf("picture", "picture", "add") }
        page.findViewById<EditText>(R.id.et_dy_content).setText("周六去千岛湖，有人一起吗")
        page.findViewById<View>(R.id.tv_public).performClick()
        waitUntil("published") { page.isFinishing }
        val list = homeList(main, 0)
        waitUntil("the new post with its pictures") {
            val row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains("周六去千岛湖，有人一起吗") }
            row != null && views(row.findViewById(R.id.recyclerview)).count { it is ImageView && it.drawable != null } == 2
        }
        println(dump(list))
    }

    @Test
    fun postRules() {
        logIn("13800054302")
        photos(10)
        val app = RuntimeEnvironment.getApplication()
        com.zenbetix.friend.util.Location.setLocation(null)
        val companion = Robolectric.buildActivity(PublicDynamicActivity::class.java, Intent(app, PublicDynamicActivity::class.java).putExtra("pagerType", 0)).setup().get()
        companion.findViewById<EditText>(R.id.et_dy_content).setText("一起")
        companion.findViewById<View>(R.id.tv_public).performClick()
        assertEquals("请开启定位权限", ShadowToast.getTextOfLatestToast())

        val page = Robolectric.buildActivity(PublicDynamicActivity::class.java, Intent(app, PublicDynamicActivity::class.java).putExtra("pagerType", 1)).setup().get()
        page.findViewById<EditText>(R.id.et_dy_content).setText("  ")
        page.findViewById<View>(R.id.tv_public).performClick()
        assertEquals("请输入发布内容", ShadowToast.getTextOfLatestToast())
        assertEquals(false, page.isFinishing)

        println(pick(page, 2))
        waitUntil("2 pictures") { slots(page).size == 3 }
        assertEquals("选择图片 0/7", pick(page, 7))
        waitUntil("9 pictures") { slots(page).size == 9 }
        assertEquals(List(9) { "picture" }, slots(page))
        page.findViewById<RecyclerView>(R.id.rv_image).getChildAt(0).findViewById<View>(R.id.iv_delete).performClick()
        waitUntil("the add slot back, last") { slots(page) == List(8) { "picture" } + "add" }
    }
}
