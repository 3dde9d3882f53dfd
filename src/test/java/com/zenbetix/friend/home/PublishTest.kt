/*
 * Publishes posts through PublicDynamicActivity, reached either from the home popup or by an
 * Intent with pagerType, and checks the location, text and picture rules. photos writes PNG files
 * where the Matisse picker lists them. pick then opens the picker from the page's last grid cell,
 * ticks checkboxes and hands the picker's result back to the page. slots reads the grid adapter's
 * list to see the outcome.
 */
package com.zenbetix.friend.home

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zenbetix.friend.home.adapter.PublicAdapter
import com.zenbetix.friend.util.Location
import com.zenbetix.friend.util.PublicUtil
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class PublishTest : AppTest() {
    /** The user's photos, where the picker finds them. */
    private fun photos(count: Int) = (1..count).forEach { ImageIO.write(BufferedImage(40 + it, 30, BufferedImage.TYPE_INT_RGB), "png",
        File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo$it.png")) }

    /** Taps the add slot (allowing the permissions if asked), ticks [count] photos and confirms; the picker's title. */
    private fun pick(page: Activity, count: Int): String {
        val grid = page.findViewById<RecyclerView>(R.id.rv_image)
        // Remembered so that answerPermissions runs only when the tap records a new request,
        // compared by identity.
        val asked = shadowOf(page).lastRequestedPermission
        // The add slot is the grid's last child while there is room for more pictures.
        grid.getChildAt(grid.childCount - 1).findViewById<View>(R.id.image).performClick()
        if (shadowOf(page).lastRequestedPermission !== asked) answerPermissions(page, true)
        // Skips other started-for-result intents up to the Matisse one; if none is queued, the
        // sequence ends and first throws NoSuchElementException.
        val pick = generateSequence { shadowOf(page).nextStartedActivityForResult }.first { it.intent.component?.className == MatisseActivity::class.java.name }
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, pick.intent).setup().get()
        // The first text in the picker is its title, e.g. 选择图片 0/7 when 2 of 9 pictures are
        // already chosen.
        val title = texts(picker.window.decorView).first()
        views(picker.window.decorView).filterIsInstance<CheckBox>().take(count).forEach { it.performClick() }
        views(picker.window.decorView).first { it is TextView && it.text == "确定" }.performClick()
        // Feeds the picker's result code and data back to the page as its activity result.
        shadowOf(page).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return title
    }

    /**
     * An empty entry in the adapter's list is the add slot; any other entry is a chosen picture.
     */
    private fun slots(page: Activity) = (page.findViewById<RecyclerView>(R.id.rv_image).adapter as PublicAdapter).list.map { if (it.isEmpty()) "add" else "picture" }

    /** Home's 发布, then the item [id] of its popup. */
    private fun popupItem(main: Activity, id: Int) {
        main.findViewById<View>(R.id.tv_public).performClick()
        // The popup is the latest one the application shadow recorded after the tap.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()
    }

    private fun publish(page: Activity, text: String) {
        page.findViewById<EditText>(R.id.et_dy_content).setText(text)
        page.findViewById<View>(R.id.tv_public).performClick()
    }

    @Test
    fun publishCompanionPost() {
        logIn("13800054301")
        photos(3)
        val main = openApp()
        answerPermissions(main, true)
        gpsFix(30.2741, 120.1551)
        popupItem(main, R.id.tv_jieban)
        val page = Robolectric.buildActivity(PublicDynamicActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        pick(page, 2)
        waitUntil("the pictures") { slots(page) == listOf("picture", "picture", "add") }
        publish(page, "周六去千岛湖，有人一起吗")
        waitUntil("published") { page.isFinishing }
        val list = homeList(main, 0)
        waitUntil("the new post with its pictures in the feed") {
            val row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains("周六去千岛湖，有人一起吗") }
            // Passes only when the new post's row shows exactly two images with drawables loaded.
            row != null && views(row.findViewById(R.id.recyclerview)).count { it is ImageView && it.drawable != null } == 2
        }
    }

    @Test
    fun companionPostAsksForLocationFirst() {
        logIn("13800054303")
        val main = openApp()
        answerPermissions(main, false)
        popupItem(main, R.id.tv_jieban)
        // The companion item asks for location again; refusing it yields the toast below.
        answerPermissions(main, false)
        assertEquals("请打开定位权限", ShadowToast.getTextOfLatestToast())
        popupItem(main, R.id.tv_dynamic)
        // The ordinary post item needs no location and opens the page with pagerType 1.
        assertEquals(listOf(PublicDynamicActivity::class.java.name, 1), shadowOf(main).nextStartedActivity.let { listOf(it.component!!.className, it.getIntExtra("pagerType", -1)) })
    }

    @Test
    fun postRules() {
        logIn("13800054302")
        Location.setLocation(null) // no fix in this run
        photos(10)
        val app = RuntimeEnvironment.getApplication()
        fun open(type: Int) = Robolectric.buildActivity(PublicDynamicActivity::class.java, Intent(app, PublicDynamicActivity::class.java).putExtra("pagerType", type)).setup().get()
        // pagerType 0 refuses to post while Location holds no position.
        publish(open(0), "一起")
        assertEquals("请开启定位权限", ShadowToast.getTextOfLatestToast())
        val page = open(1)
        // Whitespace-only text counts as empty.
        publish(page, "  ")
        assertEquals("请输入发布内容", ShadowToast.getTextOfLatestToast())

        // at most 9 pictures; the add slot stays last while there is room
        pick(page, 2)
        waitUntil("2 pictures") { slots(page).size == 3 }
        // Two slots are taken, so the picker allows 9 − 2 = 7 more.
        assertEquals("选择图片 0/7", pick(page, 7))
        waitUntil("9 pictures, no add slot") { slots(page) == List(9) { "picture" } }
        // Deleting one of nine frees room, so the add slot comes back at the end.
        page.findViewById<RecyclerView>(R.id.rv_image).getChildAt(0).findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(List(8) { "picture" } + "add", slots(page))

        // a refused post (the account was cancelled meanwhile) keeps the screen for another try
        call("login/loginOut", "user_id" to PublicUtil.getLoginInfo()!!.user_id!!)
        publish(page, "湖边日落")
        waitUntil("the answer") { !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(page.isFinishing)
    }
}
