package com.zenbetix.friend.me

import android.Manifest
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.google.gson.Gson
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.util.PublicUtil
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class EditProfileTest : AppTest() {
    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun editProfile() {
        EMClient.getInstance().logout(true)
        PublicUtil.saveString("privacy", "privacy")
        val me = account("13700000161")
        call("user/updateUserInformation", "user_id" to me.user_id!!, "user_name" to "老王", "city" to "北京市", "gender" to "0", "signature" to "你好")
        logIn("13700000161")
        val app = RuntimeEnvironment.getApplication()
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.also { it.mkdirs() }
        ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", File(dir, "me.png"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(3).performClick()
        waitUntil("header") { texts(main.findViewById(R.id.sny_layout)).contains("老王") }
        main.findViewById<View>(R.id.iv_pic).performClick()
        val edit = Robolectric.buildActivity(EditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        println(dump(edit.window.decorView))
        edit.findViewById<EditText>(R.id.et_nick).setText("王小二")
        edit.findViewById<View>(R.id.ll_sex).performClick()
        println(dump(ShadowDialog.getLatestDialog().window!!.decorView))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_nv).performClick()
        edit.findViewById<View>(R.id.tv_city).performClick()
        println(dump(edit.window.decorView))
        find(edit.window.decorView, "浙江省")!!.performClick()
        find(edit.window.decorView, "宁波市")!!.performClick()
        find(edit.window.decorView, "确定")!!.performClick()
        edit.findViewById<EditText>(R.id.et_qianming).setText("喜欢看海")
        edit.findViewById<View>(R.id.iv_pic).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, pick.intent).setup().get()
        (find(picker.window.decorView, "me.png") as CheckBox).performClick()
        find(picker.window.decorView, "确定")!!.performClick()
        shadowOf(edit).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val field = EditActivity::class.java.getDeclaredField("user_img").also { it.isAccessible = true }
        waitUntil("compressed") { (field.get(edit) as String).isNotEmpty() }
        println(dump(edit.window.decorView))
        edit.findViewById<View>(R.id.tv_save).performClick()
        waitUntil("saved") { edit.isFinishing }
        println(PublicUtil.getString("loginInfo"))
        controller.pause().resume()
        waitUntil("x") { true }
        println(dump(main.findViewById(R.id.sny_layout)))
    }
}
