/*
 * Edits the signed-in profile in EditActivity and checks both the saved result and the refusals.
 * The first test seeds the profile on the server and reaches EditActivity from the Me tab's
 * avatar. It changes each field, waits for the picked avatar to be compressed and saves. It then
 * checks the stored login info and the Me header after a pause and resume. The second test opens
 * EditActivity directly and saves repeatedly, each try fixing the field the previous toast named.
 */
package com.zenbetix.friend.me

import android.Manifest
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.util.PublicUtil
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Editing the profile, opened from the avatar on the Me tab. */
class EditProfileTest : AppTest() {
    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Taps the texts in order; a text that is not shown makes !! throw.
     */
    private fun tap(activity: EditActivity, vararg texts: String) = texts.forEach { find(activity.window.decorView, it)!!.performClick() }

    @Test
    fun editsAndShowsTheNewProfile() {
        EMClient.getInstance().logout(true)
        PublicUtil.saveString("privacy", "privacy")
        val me = account("13700000161")
        // Seeds known values, gender 0 among them, so every edit below is a visible change.
        call("user/updateUserInformation", "user_id" to me.user_id!!, "user_name" to "老王", "city" to "北京市", "gender" to "0", "signature" to "你好")
        logIn("13700000161")
        val app = RuntimeEnvironment.getApplication()
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.also { it.mkdirs() }
        ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", File(dir, "me.png"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The fourth child of the bottom bar is the Me tab.
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(3).performClick()
        val header = main.findViewById<View>(R.id.sny_layout).findViewById<View>(R.id.id_stickynavlayout_topview)
        waitUntil("header") { "老王" in texts(header) }
        header.findViewById<View>(R.id.iv_pic).performClick()
        val edit = Robolectric.buildActivity(EditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The counter is the signature's length out of 500: 你好 gives 2/500.
        assertEquals("2/500", edit.findViewById<TextView>(R.id.tv_count).text.toString())

        edit.findViewById<EditText>(R.id.et_nick).setText("王小二")
        edit.findViewById<View>(R.id.ll_sex).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_nv).performClick()
        edit.findViewById<View>(R.id.tv_city).performClick()
        tap(edit, "浙江省", "宁波市", "确定")
        edit.findViewById<EditText>(R.id.et_qianming).setText("喜欢看海")
        // 喜欢看海 has four characters, so 4/500.
        assertEquals("4/500", edit.findViewById<TextView>(R.id.tv_count).text.toString())
        edit.findViewById<View>(R.id.iv_pic).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, pick.intent).setup().get()
        find(picker.window.decorView, "me.png")!!.performClick()
        find(picker.window.decorView, "确定")!!.performClick()
        shadowOf(edit).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // user_img is private, so it is read by reflection; it stays empty until the picked image
        // has been compressed.
        val compressed = EditActivity::class.java.getDeclaredField("user_img").also { it.isAccessible = true }
        waitUntil("the avatar compressed") { (compressed.get(edit) as String).isNotEmpty() }

        edit.findViewById<View>(R.id.tv_save).performClick()
        waitUntil("saved") { edit.isFinishing }
        val stored = PublicUtil.getLoginInfo()!!
        // Choosing tv_nv turns the stored gender from 0 to 1.
        assertEquals(listOf("王小二", "1", "宁波市", "喜欢看海"), listOf(stored.user_name, stored.gender, stored.city, stored.signature))
        assertTrue(stored.user_img!!.contains("/upload/"))
        // Pausing and resuming MainActivity makes the Me header show the saved values.
        controller.pause().resume()
        waitUntil("the new values on the Me tab") { texts(header) == listOf("王小二", "宁波市", "喜欢看海") }
    }

    @Test
    fun refusesMissingFieldsAndShowsServerErrors() {
        val me = logIn("13700000162")
        val edit = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        edit.findViewById<EditText>(R.id.et_nick).setText(" ")
        // Clicks save and returns the latest toast after one wait.
        fun save(): String? {
            edit.findViewById<View>(R.id.tv_save).performClick()
            waitUntil { true }
            return ShadowToast.getTextOfLatestToast()
        }
        // A blank nickname is checked first, then the city, then the gender, in the order these
        // asserts follow.
        assertEquals("请输入昵称", save())
        edit.findViewById<EditText>(R.id.et_nick).setText("小李")
        assertEquals("请选择城市", save())
        edit.findViewById<View>(R.id.tv_city).performClick()
        // Confirming the picker without a tap still sets a city, so the next refusal is about
        // gender.
        tap(edit, "确定")
        assertEquals("请选择性别", save())
        edit.findViewById<View>(R.id.ll_sex).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_nan).performClick()
        // Logging out on the server makes the next save fail there.
        call("login/loginOut", "user_id" to me.user_id!!)
        edit.findViewById<View>(R.id.tv_save).performClick()
        waitUntil("the server's answer") { ShadowToast.getTextOfLatestToast() == "用户不存在，请先登录" }
        assertFalse(edit.isFinishing)
        // The refused save leaves the stored city as it was: empty.
        assertEquals("", PublicUtil.getLoginInfo()!!.city)
    }
}
