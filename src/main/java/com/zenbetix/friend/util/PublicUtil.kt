/*
 * Keeps app settings in one private SharedPreferences file reached through App.context. It offers
 * string and int access, the stored login parsed from JSON, and the status bar height.
 */
package com.zenbetix.friend.util

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.zenbetix.friend.common.App
import com.zenbetix.friend.entity.LoginInfo

/**
 *@包名：com.zenbetix.friend.util
 *@类名：PublicUtil
 */
object PublicUtil {
    private const val SP_NAME = "friend"

    private fun sp(): SharedPreferences = App.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun saveString(key: String, value: String) {
        // apply() writes to disk in the background, but later reads in this process see the value
        // at once.
        sp().edit().putString(key, value).apply()
    }

    fun getString(key: String): String? = sp().getString(key, "")

    fun saveInt(key: String, value: Int) {
        sp().edit().putInt(key, value).apply()
    }

    fun getInt(key: String): Int = sp().getInt(key, 0)

    /**
     * 登录信息，保存在 "loginInfo" 下的 JSON；未登录（或已退出，存的是 ""）时为 null
     */
    val loginInfo: LoginInfo?
        @JvmName("loginInfo") get() = getLoginInfo()

    /**
     * The login is parsed again on every read, so a login saved or cleared elsewhere shows up
     * immediately.
     */
    fun getLoginInfo(): LoginInfo? = Gson().fromJson(getString("loginInfo"), LoginInfo::class.java)

    /**
     * 状态栏高度（px）
     */
    fun getStatusBarHeight(context: Context?): Int {
        val resources = (context ?: App.context).resources
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Returns 0 when the platform has no status_bar_height dimension.
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
