package com.zenbetix.friend

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.zenbetix.friend.common.App
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`): starts the server stand-in, then the
 * launcher activity of the manifest under Robolectric, as a first start, and prints what it shows.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(App.context.packageName)
        val launcher = App.context.packageManager.queryIntentActivities(main, PackageManager.MATCH_ALL)[0].activityInfo.name
        println("server stand-in: ${server.baseUrl()}  launcher: $launcher")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<android.app.Activity>, main).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("== first screen: dialog ==\n" + dump(dialog.window!!.decorView))
            dialog.findViewById<android.view.View>(R.id.tv_agree).performClick()
        }
        waitUntil("the banners") { texts(activity.window.decorView).isNotEmpty() }
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        println("== screen: ${activity.javaClass.simpleName} ==\n" + dump(activity.window.decorView))
    }
}
