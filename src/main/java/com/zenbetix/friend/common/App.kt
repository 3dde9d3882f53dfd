/*
 * Sets the global context and initializes the Hyphenate chat client once per process, before any
 * page can log in. activityList is a shared list that BaseActivity fills and empties and that the
 * login flow walks.
 */
package com.zenbetix.friend.common

import android.app.Activity
import android.app.Application
import android.content.Context

import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMOptions

/**
 *@包名：com.zenbetix.friend.common
 *@类名：App
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        // 环信初始化，登录之前必须先初始化
        EMClient.getInstance().init(this, EMOptions())
    }

    companion object {
        lateinit var context: Context

        /**
         * 打开着的页面，BaseActivity 创建时加入、销毁时移除；退出登录等处遍历 finish
         */
        val activityList: MutableList<Activity> = ArrayList()
    }
}
