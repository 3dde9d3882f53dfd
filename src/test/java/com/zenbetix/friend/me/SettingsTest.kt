/*
 * Tests of SetActivity. The helper settings logs in to both the app and the IM client, opens the
 * Me tab, waits for the settings icon and builds the screen from the recorded launch. tap clicks a
 * view and returns the launch it recorded or null. update taps the version entry and waits for the
 * server's answer. loggedOut checks every trace of a logout and that the Me tab then asks for a
 * login. The first test covers the info and agreement pages, downloading an offered update and
 * exiting. The second covers cancelling and confirming account cancellation, an installed version
 * that is already current, and a failed download.
 */
package com.zenbetix.friend.me

import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.LoginActivity
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.common.download.DownloadService
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.window.CancellationDialog
import com.zenbetix.friend.window.UpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings screen, reached from the Me tab's settings icon. */
class SettingsTest : AppTest() {
    private fun settings(phone: String): SetActivity {
        EMClient.getInstance().logout(true)
        PublicUtil.saveString("privacy", "privacy")
        val info = logIn(phone)
        // Logs the IM client in so the later logout has an IM session to end; all callbacks ignore
        // the outcome.
        EMClient.getInstance().login(info.hx_userName, info.hx_password, object : EMCallBack {
            override fun onSuccess() {}
            override fun onError(code: Int, error: String) {}
            override fun onProgress(progress: Int, status: String) {}
        })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(3).performClick()
        // The tab content appears asynchronously, so the safe call tolerates the icon not existing
        // yet.
        waitUntil("the Me tab") { main.findViewById<View>(R.id.iv_set)?.isShown == true }
        main.findViewById<View>(R.id.iv_set).performClick()
        return Robolectric.buildActivity(SetActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Returns null when the click starts nothing.
     */
    private fun SetActivity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    private fun update(set: SetActivity): UpdateDialog? {
        set.findViewById<View>(R.id.tv_update).performClick()
        // Done when the latest dialog, which the tap is expected to have shown, has closed or is
        // an UpdateDialog.
        waitUntil("the versionUpdate answer") { !ShadowDialog.getLatestDialog().isShowing || ShadowDialog.getLatestDialog() is UpdateDialog }
        // The safe cast yields null when the last dialog is not an UpdateDialog, which callers
        // read as "no update offered".
        return ShadowDialog.getLatestDialog() as? UpdateDialog
    }

    private fun loggedOut(set: SetActivity) {
        // A full logout clears the stored login, the IM user and JPush, and finishes SetActivity.
        assertNull(PublicUtil.getLoginInfo())
        assertNull(EMClient.getInstance().currentUser)
        assertTrue(JPushInterface.isPushStopped(set))
        assertTrue(set.isFinishing)
        val next = shadowOf(set).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The relaunched MainActivity, now logged out, must send a tap on the Me tab to
        // LoginActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(3).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsOpenPagesUpdateAndExit() {
        val set = settings("13900001701")
        assertEquals(EditActivity::class.java.name, set.tap(R.id.tv_information)!!.component!!.className)
        // The "type" extra tells the agreement pages apart: 0 for tv_user and 1 for tv_private.
        assertEquals(0, set.tap(R.id.tv_user)!!.getIntExtra("type", 0))
        assertEquals(1, set.tap(R.id.tv_private)!!.getIntExtra("type", 0))

        val dialog = update(set)!!
        // The update notes must be shown verbatim as the test server sends them.
        assertEquals("1.修复已知问题\n2.优化结伴列表", dialog.findViewById<TextView>(R.id.tv_update_content).text.toString())
        dialog.findViewById<View>(R.id.tv_update).performClick()
        assertFalse(dialog.isShowing)
        // The download is started as DownloadService from the application context, so its intent
        // is read from the application's shadow rather than the activity's.
        val download = shadowOf(App.context as android.app.Application).nextStartedService
        assertEquals(DownloadService::class.java.name, download.component!!.className)
        // Builds the service from that intent and delivers a single start command, with flags 0
        // and startId 1.
        val service = Robolectric.buildService(DownloadService::class.java, download).create().startCommand(0, 1).get()
        waitUntil("the download") { shadowOf(service).isStoppedBySelf }
        // The finished file sits in the app's external files directory under this name.
        val file = File(service.getExternalFilesDir(null), "friend-2.apk")
        assertTrue(file.readText().startsWith("Friend release 2 "))

        set.findViewById<View>(R.id.tv_exit).performClick()
        loggedOut(set)
    }

    @Test
    fun cancellationAndUpToDateVersion() {
        val set = settings("13900001702")
        val userId = PublicUtil.getLoginInfo()!!.user_id!!
        // Raises the installed versionCode to 2; update() must then return null.
        shadowOf(set.packageManager).getInternalMutablePackageInfo(set.packageName).versionCode = 2
        assertNull(update(set))

        set.findViewById<View>(R.id.tv_cancellation).performClick()
        val confirm = ShadowDialog.getLatestDialog() as CancellationDialog
        // tv_exit in the confirmation dialog only dismisses it, so the user stays logged in.
        confirm.findViewById<View>(R.id.tv_exit).performClick()
        assertFalse(confirm.isShowing)
        assertTrue(PublicUtil.getLoginInfo() != null)

        set.findViewById<View>(R.id.tv_cancellation).performClick()
        (ShadowDialog.getLatestDialog() as CancellationDialog).findViewById<View>(R.id.tv_ok).performClick()
        waitUntil("the loginOut answer") { PublicUtil.getLoginInfo() == null }
        loggedOut(set)
        // After cancellation the server answers queries for this user with its not-found text.
        assertTrue(call("content/getMYContentOrDT", "user_id" to userId, "pageNum" to "1", "pageSize" to "15", "flag" to "1").contains("用户不存在"))

        // Points a fresh service at a URL the test server lacks; it stops itself on failure.
        val failed = Robolectric.buildService(DownloadService::class.java, Intent().putExtra("url", server.baseUrl() + "/download/none.apk")).create().startCommand(0, 1).get()
        waitUntil("the failed download") { shadowOf(failed).isStoppedBySelf }
        // The failure toast is posted to the main looper, so it is idled before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
    }
}
