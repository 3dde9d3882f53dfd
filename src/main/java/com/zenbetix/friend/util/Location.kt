/*
 * Gets a single AMap fix. The constructor configures and starts the client, and onLocationChanged
 * stops it and reports success or failure to the listener. The latest good fix is kept in the
 * companion, both in memory and as a JSON copy in preferences, so a position from an earlier run
 * can be read before a new fix arrives.
 */
package com.zenbetix.friend.util

import android.content.Context

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson

/**
 *@包名：com.zenbetix.friend.util
 *@类名：Location
 * 高德单次定位：创建即开始定位，定位成功先保存到 Location.location（并存到 "location"，下次启动沿用）再回调 onLocation，失败回调 onFail
 */
class Location(context: Context, private val listener: OnLocationListener) : AMapLocationListener {
    private var client: AMapLocationClient? = null

    init {
        try {
            val option = AMapLocationClientOption()
                .setOnceLocation(true)
                .setNeedAddress(true)
            // If any step here throws, onFail runs before the constructor returns, so the caller
            // does not yet hold the Location instance.
            client = AMapLocationClient(context.applicationContext)
            client?.setLocationOption(option)
            client?.setLocationListener(this)
            client?.startLocation()
        } catch (e: Exception) {
            // 未同意隐私政策等情况下高德不允许创建定位
            listener.onFail(e.message ?: "")
        }
    }

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        client?.stopLocation()
        if (amapLocation != null && amapLocation.errorCode == 0) {
            // Both the memory copy and the saved copy are updated before onLocation, so the
            // listener already sees the new fix through the companion.
            location = amapLocation
            PublicUtil.saveString("location", Gson().toJson(Fix(amapLocation.latitude, amapLocation.longitude, amapLocation.city, amapLocation.province)))
            listener.onLocation(amapLocation)
        } else {
            listener.onFail(amapLocation?.errorInfo ?: "")
        }
    }

    interface OnLocationListener {
        fun onLocation(amapLocation: AMapLocation)
        fun onFail(msg: String)
    }

    /**
     * Gson saves and restores these fields by name; renaming one stops older saved copies from
     * filling it.
     */
    private class Fix(val latitude: Double, val longitude: Double, val city: String?, val province: String?)

    companion object {
        /**
         * 最近一次定位成功的结果；本次启动还没定位时取上次保存的
         */
        @get:JvmName("location")
        @set:JvmName("location")
        var location: AMapLocation? = null
            get() = field ?: Gson().fromJson(PublicUtil.getString("location"), Fix::class.java)?.let {
                // The rebuilt value is cached in the field, so preferences are read only while the
                // field is null, for example after setLocation(null); a null parse leaves the
                // field null and the next read tries again.
                AMapLocation("").apply { latitude = it.latitude; longitude = it.longitude; city = it.city; province = it.province }
            }.also { field = it }

        fun getLocation(): AMapLocation? = location

        fun setLocation(location: AMapLocation?) {
            this.location = location
        }
    }
}
