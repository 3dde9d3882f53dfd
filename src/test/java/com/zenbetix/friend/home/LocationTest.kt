package com.zenbetix.friend.home

import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.util.Location
import com.zenbetix.friend.util.PublicUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app started as the launcher does, by a user who agreed to the privacy terms before. */
internal fun openApp(): MainActivity {
    PublicUtil.saveString("privacy", "privacy")
    Location.setLocation(null)
    HomeDynamicFragment.isRequest = false
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The user answers the permission dialog that [activity] shows. */
internal fun answerPermissions(activity: Activity, grant: Boolean) {
    val asked = shadowOf(activity).lastRequestedPermission
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    shadowOf(Looper.getMainLooper()).idle()
}

/** The device's GPS reports a position (WGS-84) once AMap listens, until the app keeps a fix. */
internal fun gpsFix(latitude: Double, longitude: Double) {
    val gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
    AppTest.waitUntil("AMap listening to GPS") { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
    AppTest.waitUntil("the fix") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        gps.simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.altitude = 12.0; it.speed = 1.2f; it.bearing = 90f; it.accuracy = 5f
            it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            it.extras = Bundle().apply { putInt("satellites", 8) }
        })
        Location.location != null
    }
}

/** The list of Home's tab [index] (0 最新发布, 1 最近回复). */
internal fun homeList(main: MainActivity, index: Int): RecyclerView {
    val home = main.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
    return ((home.vp_tab!!.adapter as FragmentPagerAdapter).getItem(index) as HomeDynamicFragment).rv_dynamic!!
}

/** A companion post of another user, made at [latitude], [longitude]. */
internal fun companionPost(user: LoginInfo, content: String, latitude: Double = 30.2818, longitude: Double = 120.1598): String =
    Gson().fromJson(AppTest.call("content/publishConten", "user_id" to user.user_id!!, "flag" to "0", "content" to content,
        "city" to "", "latitude" to "$latitude", "longitude" to "$longitude"), Map::class.java)["data"] as String

class LocationTest : AppTest() {
    @Test
    fun firstHomeStartLocatesTheUser() {
        val other = account("13800054101")
        companionPost(other, "西湖边一起骑行")
        val me = logIn("13800054102")
        call("user/updateUserInformation", "user_id" to me.user_id!!, "city" to "杭州") // set on another phone
        val main = openApp()
        answerPermissions(main, true)
        gpsFix(30.2741, 120.1551)
        println("fix ${Location.location!!.latitude} ${Location.location!!.longitude} [${Location.location!!.city}]")
        assertEquals(30.2741, Location.location!!.latitude, 0.01)
        val list = homeList(main, 0)
        waitUntil("the feed") { texts(list).contains("西湖边一起骑行") }
        println(dump(list))
        val stored = PublicUtil.getLoginInfo()!!
        println(Gson().toJson(stored))
        assertEquals("", stored.city)
        println(call("content/getOtherUserHome", "other_user_id" to me.user_id!!, "pageNum" to "1", "pageSize" to "15"))
        val second = openApp()
        assertNull(shadowOf(second).lastRequestedPermission)
    }
}
