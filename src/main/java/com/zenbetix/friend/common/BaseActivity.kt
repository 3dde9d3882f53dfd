/*
 * Base for every page: it makes the status bar transparent with dark icons and lays content under
 * it, and it sets the subclass's layout. It also keeps App.activityList in step with the
 * activity's lifetime, adding the activity on create and removing it on destroy.
 */
package com.zenbetix.friend.common

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

/**
 *@包名：com.zenbetix.friend.common
 *@类名：BaseActivity
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun layoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 沉浸式状态栏：内容画到状态栏下面，各页面自己加上 PublicUtil.getStatusBarHeight 的边距
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.TRANSPARENT
        // The window flags are set before the layout is attached; subclasses find their views only
        // after super.onCreate returns.
        setContentView(layoutId())
        App.activityList.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        App.activityList.remove(this)
    }
}
