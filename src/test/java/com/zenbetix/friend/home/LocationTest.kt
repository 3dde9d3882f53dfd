package com.zenbetix.friend.home

import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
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

/** The launcher started by a user who agreed to the privacy terms before, in a fresh process. */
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

/** The device's GPS reports a position (WGS-84, not mocked) once AMap listens, until the app keeps a fix. */
internal fun gpsFix(latitude: Double, longitude: Double) {
    val gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
    AppTest.waitUntil("AMap listening") { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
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

/** A companion post of another user, 1.11 km from the fix of these tests. */
internal fun companionPost(user: LoginInfo, content: String): String = Gson().fromJson(AppTest.call("content/publishConten",
    "user_id" to user.user_id!!, "flag" to "0", "content" to content, "latitude" to "30.2818", "longitude" to "120.1598"), Map::class.java)["data"] as String

internal fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

class LocationTest : AppTest() {
    @Test
    fun firstHomeStartLocatesTheUser() {
        companionPost(account("13800054101"), "西湖边一起骑行")
        val me = logIn("13800054102")
        call("user/updateUserInformation", "user_id" to me.user_id!!, "city" to "杭州") // on another phone
        val main = openApp()
        answerPermissions(main, true)
        gpsFix(30.2741, 120.1551)
        assertEquals(30.2741, Location.location!!.latitude, 0.01) // GCJ-02, a few hundred metres off
        waitUntil("the feed near the fix") { texts(homeList(main, 0)).containsAll(listOf("西湖边一起骑行", "1.11km")) }
        // AMap's address lookup is offline: its empty city and province are saved
        assertEquals(listOf("", ""), PublicUtil.getLoginInfo()!!.let { listOf(it.city, it.province) })
        assertTrue(call("content/getOtherUserHome", "other_user_id" to me.user_id!!).contains("\"city\":\"\""))

        // the next start asks no more and uses the fix kept
        val next = openApp()
        assertNull(shadowOf(next).lastRequestedPermission)
        waitUntil("the feed near the kept fix") { texts(homeList(next, 0)).containsAll(listOf("西湖边一起骑行", "1.11km")) }
    }

    @Test
    fun aCityTheUserHasIsKept() {
        val me = logIn("13800054103")
        call("user/updateUserInformation", "user_id" to me.user_id!!, "city" to "大理", "province" to "云南")
        PublicUtil.saveString("loginInfo", Gson().toJson(me.apply { city = "大理"; province = "云南" }))
        answerPermissions(openApp(), true)
        gpsFix(25.6065, 100.2676)
        Thread.sleep(500) // time for an update, were one sent
        waitUntil { true }
        assertEquals("大理", PublicUtil.getLoginInfo()!!.city)
        assertTrue(call("content/getOtherUserHome", "other_user_id" to me.user_id!!).contains("\"city\":\"大理\""))
    }

    /** Refused at first, granted later in the system settings: back in the app, the feed loads with no pull. */
    @Test
    fun grantedInSettingsLoadsTheFeed() {
        companionPost(account("13800054104"), "洱海边环湖")
        val me = logIn("13800054105")
        PublicUtil.saveString("loginInfo", Gson().toJson(me.apply { city = "大理" }))
        PublicUtil.saveString("privacy", "privacy")
        Location.setLocation(null)
        HomeDynamicFragment.isRequest = false
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        answerPermissions(app.get(), false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*shadowOf(app.get()).lastRequestedPermission.requestedPermissions)
        app.pause().resume()
        gpsFix(25.6065, 100.2676)
        waitUntil("the feed") { texts(homeList(app.get(), 0)).contains("洱海边环湖") }
    }
}
