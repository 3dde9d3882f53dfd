/*
 * Sets up a second account and opens the page against it through open. The form is then driven as
 * a user would: labels are checked with find, pictures are picked through the Matisse picker, and
 * the text is sent. The test verifies the toast, the page closing and, for blocking, the server's
 * feed. find searches the shown view tree for exact text, so labels and picker file names are
 * located the same way.
 */
package com.zenbetix.friend.home

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The report / block page (PublicDynamicActivity pagerType 2 / 3 with b_user_id). */
class ReportTest : AppTest() {
    private fun find(root: View, text: String): View? {
        // Depth-first in child order; the first shown TextView whose whole text equals [text]
        // wins, and hidden views are skipped.
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun open(pagerType: Int, bUserId: String?): PublicDynamicActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PublicDynamicActivity::class.java)
            .putExtra("pagerType", pagerType).putExtra("b_user_id", bUserId)
        return Robolectric.buildActivity(PublicDynamicActivity::class.java, intent).setup().get()
    }

    @Test
    fun reportsWithThreePictures() {
        val bad = account("13700000151")
        logIn("13700000152")
        val app = RuntimeEnvironment.getApplication()
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.also { it.mkdirs() }
        // Four files, while only three can be picked.
        for (name in listOf("a.png", "b.png", "c.png", "d.png")) ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(dir, name))
        // Granted before the page opens; the tap below takes the first started-for-result intent
        // as the picker's.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val page = open(2, bad.user_id)
        assertTrue(find(page.window.decorView, "举报") != null && find(page.window.decorView, "确定") != null)

        val grid = page.findViewById<RecyclerView>(R.id.rv_image)
        // With no pictures yet, the only cell, index 0, is the add slot.
        grid.getChildAt(0).findViewById<View>(R.id.image).performClick()
        val pick = shadowOf(page).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, pick.intent).setup().get()
        // The report form caps pictures at three.
        assertTrue(find(picker.window.decorView, "选择图片 0/3") != null)
        for (name in listOf("a.png", "b.png", "c.png")) find(picker.window.decorView, name)!!.performClick()
        find(picker.window.decorView, "确定")!!.performClick()
        shadowOf(page).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // At the cap the add slot is gone, leaving itemCount 3.
        waitUntil("three pictures, no add slot") { grid.adapter!!.itemCount == 3 }

        page.findViewById<EditText>(R.id.et_dy_content).setText("发广告骚扰")
        page.findViewById<View>(R.id.tv_public).performClick()
        waitUntil("the page closes") { page.isFinishing }
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blocksAndRefusesEmptyText() {
        val bad = account("13700000153")
        // This post by the blocked account is what the feed check at the end must no longer
        // contain.
        call("content/publishConten", "user_id" to bad.user_id!!, "flag" to "1", "content" to "广告动态")
        val me = logIn("13700000154")
        val page = open(3, bad.user_id)
        assertTrue(find(page.window.decorView, "拉黑") != null)
        // With empty text, no dialog is ever shown and the page stays open.
        page.findViewById<View>(R.id.tv_public).performClick()
        waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(page.isFinishing)

        page.findViewById<EditText>(R.id.et_dy_content).setText("不想再看到")
        page.findViewById<View>(R.id.tv_public).performClick()
        waitUntil("the page closes") { page.isFinishing }
        assertEquals("投诉成功", ShadowToast.getTextOfLatestToast())
        // Fetches page 1 of 15 items of my feed; the data part is re-serialised to JSON so that a
        // plain substring test covers every nested field.
        val feed = Gson().fromJson(call("content/getAllDT", "user_id" to me.user_id!!, "pageNum" to "1", "pageSize" to "15"), Map::class.java)
        assertFalse(Gson().toJson(feed["data"]).contains("广告动态"))
    }
}
