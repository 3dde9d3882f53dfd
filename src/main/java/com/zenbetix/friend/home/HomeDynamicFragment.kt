/*
 * Shows a paged feed of HomeInfo posts in a RecyclerView, 15 items per request: either the user's
 * own posts (isMe) or a location-based feed for one tab. initView sets up a LoadViewAdapter with a
 * HomeInfo binder and a Location placeholder binder. Pull-to-refresh and load-more both go through
 * initData, whose success callback moves page forward. The location feed loads only when
 * fine-location permission is granted; otherwise the placeholder is shown and onResume tries
 * again. A receiver registered on the activity redraws the list or reloads it from page 1, and
 * isRequest in the companion is shared by every instance.
 */
package com.zenbetix.friend.home

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amap.api.location.AMapLocation
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseFragment
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.home.adapter.HomeDyanmicAdapter
import com.zenbetix.friend.home.adapter.LocationAdapter
import com.zenbetix.friend.home.model.Location
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.MySwipeRefreshLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.MultipartBody

class HomeDynamicFragment : BaseFragment() {
    /**
     * Read from the arguments in initView and passed to HomeDyanmicAdapter; it picks which
     * endpoint initData calls.
     */
    var isMe = false // 是不是自己
    lateinit var multiTypeAdapter: LoadViewAdapter
    var myBroadcastReceiver: MyBroadcastReceiver? = null
    var rv_dynamic: RecyclerView? = null
    lateinit var swipeRefreshLayout:MySwipeRefreshLayout
    /**
     * Next page to request, starting at 1. Refresh and "public_dynamic" set it back to 1, and each
     * non-empty answer sets it to the answered page plus one.
     */
    private var page = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_home_dynamic, null)
        // initView must run before the branch below, because it is what reads isMe from the
        // arguments.
        initView(layout)
        if (isMe) {
            swipeRefreshLayout.isEnabled = true
            initData()
        } else {
            val activity: FragmentActivity? = activity
            // The location feed loads only once fine-location permission is granted; without it,
            // the next branch stands in.
            if (activity != null && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                swipeRefreshLayout.isEnabled = true
                // Setting the shared flag here stops onResume from starting its own location
                // request later.
                isRequest = true
                initData()
            } else {
                swipeRefreshLayout.isEnabled = false
                // Pull-to-refresh is turned off and a single Location item is shown instead of
                // posts; onResume checks the permission again on each resume.
                multiTypeAdapter.add(0,Location())
            }
        }
        myBroadcastReceiver= MyBroadcastReceiver()
        val filter=IntentFilter()
        filter.addAction("edit_information")//更新个人信息
        filter.addAction("public_dynamic")//发表动态
        // The receiver is registered on the activity here and unregistered in onDestroyView, so a
        // recreated view registers its own.
        activity?.registerReceiver(myBroadcastReceiver,filter)
        return layout
    }

    private fun initView(layout: View) {
        rv_dynamic = layout.findViewById(R.id.id_stickynavlayout_innerscrollview)
        if (arguments != null) {
            // This runs before the adapters are built, so homeDyanmicAdapter is created with the
            // final isMe value.
            isMe = arguments?.get("isMe") as Boolean
        }
        multiTypeAdapter= LoadViewAdapter()
        val homeDyanmicAdapter=HomeDyanmicAdapter()
        homeDyanmicAdapter.isMe=isMe
        // Each item class gets its own binder, so one list can hold posts and the Location
        // placeholder.
        multiTypeAdapter.register(HomeInfo::class.java, homeDyanmicAdapter)
        multiTypeAdapter.register(Location::class.java, LocationAdapter())
        rv_dynamic?.adapter=multiTypeAdapter
        swipeRefreshLayout=layout.findViewById(R.id.swipeRefreshLayout)
        // Load-more reuses the current page, which the last non-empty answer already moved
        // forward.
        multiTypeAdapter.setMRequestLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                initData()
            }
        })
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refresh starts from page 1, so the answer replaces the list instead of appending
                // to it.
                page = 1
                initData()
            }
        })
    }

    /**
     * 分页加载动态列表
     */
    private fun initData() {
        val loginInfo = PublicUtil.loginInfo
        // With no login or an empty user_id, the request sends an empty user id.
        val userId = if (loginInfo != null && !TextUtils.isEmpty(loginInfo.user_id)) loginInfo.user_id!! else ""
        val location = com.zenbetix.friend.util.Location.location
        // The page asked for, so a late answer to an earlier request is placed by its own page.
        val pageNum = page
        // 纬度
        val latitude = location?.latitude ?: 0.0
        // 经度
        var longitude = 0.0
        // 本地市
        var city = ""
        if (location != null) {
            longitude = location.longitude
            city = location.city
        }
        if (!isMe) {
            var recentContent = 0
            arguments?.let {
                // The "page" argument is the tab index (0 最新发布, 1 最近回复), sent as
                // recent_Content, defaulting to 0 when no arguments are set.
                recentContent = it.getInt("page")
            }
            // Asks for 15 items of the current page, together with the position, the tab index and
            // the city.
            NetWorkManager.getInstance().httpService.getAllContent(userId, page.toString(), "15", longitude.toString()
                    + "", latitude.toString() + "", recentContent.toString() + "", city).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<List<HomeInfo>>() {
                override fun onSuccess(commonInfo: CommonInfo<List<HomeInfo>>, data: List<HomeInfo>?) {
                    // Example: page 1 returns 15 items, so the list is replaced and page becomes
                    // 2. A later load-more for page 2 that returns an empty list calls
                    // loadMoreEnd, and page stays 2.
                    if (!data.isNullOrEmpty()) {
                        if (pageNum ==1) {
                            multiTypeAdapter.refresh(data)
                            swipeRefreshLayout.isRefreshing = false
                        }else {
                            multiTypeAdapter.append(data)
                        }
                        multiTypeAdapter.loadMoreComplete()
                        // Callbacks run on the main thread because of observeOn; the write is made
                        // under the fragment's monitor, like the reset in the receiver.
                        synchronized(this@HomeDynamicFragment) { page = pageNum + 1 }
                    } else {
                        // An empty first page clears the list, so posts from before a refresh do
                        // not stay on screen.
                        if (pageNum == 1) {
                            multiTypeAdapter.clear()
                        }
                        multiTypeAdapter.loadMoreEnd()
                        swipeRefreshLayout.isRefreshing = false
                    }
                }

                // On failure page is left as it was, so the next load-more asks for the same page
                // again.
                override fun onFail(data: List<HomeInfo>?, code: Int, errorMsg: String) {
                    multiTypeAdapter.loadMoreFail()
                    swipeRefreshLayout.isRefreshing = false
                }
            })
        } else { // 我自己的主页
            // Own posts need no location. Paging and the callback handling work the same way as in
            // the branch above.
            NetWorkManager.getInstance().httpService.getMYContentOrDT(userId, page.toString(), "15", "0").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<List<HomeInfo>>() {
                override fun onFail(data: List<HomeInfo>?, code: Int, errorMsg: String) {
                    multiTypeAdapter.loadMoreFail()
                    swipeRefreshLayout.isRefreshing = false
                }

                override fun onSuccess(commonInfo: CommonInfo<List<HomeInfo>>, data: List<HomeInfo>?) {
                    if (!data.isNullOrEmpty()) {
                        if (pageNum ==1) {
                            multiTypeAdapter.refresh(data)
                            swipeRefreshLayout.isRefreshing = false
                        }else {
                            multiTypeAdapter.append(data)
                        }
                        multiTypeAdapter.loadMoreComplete()
                        synchronized(this@HomeDynamicFragment) { page = pageNum + 1 }
                    } else {
                        if (pageNum == 1) multiTypeAdapter.clear()
                        multiTypeAdapter.loadMoreEnd()
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Acts only while no location fix is stored, so once a fix exists, resuming does nothing
        // here.
        if (com.zenbetix.friend.util.Location.location == null) {
            // isRequest is shared, so after any instance of this fragment has set it, other
            // instances skip this block.
            if (!isRequest&&!isMe) {
                val activity: FragmentActivity? = activity
                if (activity != null && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    isRequest = true
                    swipeRefreshLayout.isEnabled = true
                    // Removes the Location placeholder before the fix arrives.
                    multiTypeAdapter.clear()
                    com.zenbetix.friend.util.Location(activity, object : com.zenbetix.friend.util.Location.OnLocationListener {
                        // A failed fix does nothing here; isRequest stays true, so later resumes
                        // do not ask for a location again.
                        override fun onFail(msg: String) {
                        }

                        override fun onLocation(amapLocation: AMapLocation) {
                            // The feed loads now that there is a fix; a first city stored below
                            // reloads it once more through "public_dynamic".
                            initData()
                            // 设置城市，省
                            val loginInfo = PublicUtil.loginInfo
                            if (loginInfo != null) {
                                // 城市不是空的
                                if (!TextUtils.isEmpty(loginInfo.city)) {
                                    // A city is already saved for this user, so nothing is
                                    // uploaded.
                                    return
                                } else {
                                    val location = com.zenbetix.friend.util.Location.location
                                    if (location != null) {
                                        val builder = MultipartBody.Builder()
                                        builder.setType(MediaType.parse("multipart/form-data"))
                                        // Sends the user id with the city and province of the fix;
                                        // a missing city or province is sent as an empty string.
                                        builder.addFormDataPart("user_id", loginInfo.user_id)
                                        builder.addFormDataPart("city", location.city ?: "")
                                        builder.addFormDataPart("province", location.province ?: "")
                                        NetWorkManager.getInstance().httpService.updateUserInformation(builder.build()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<LoginInfo>() {
                                            override fun onSuccess(commonInfo: CommonInfo<LoginInfo>, data: LoginInfo?) {
                                                // 保存市和省
                                                loginInfo.city = location.city
                                                loginInfo.province = location.province
                                                val json = Gson().toJson(loginInfo)
                                                PublicUtil.saveString("loginInfo", json)
                                                // 首页用户的逻辑操作 发一个广播来刷新首页的动态
                                                val intent = Intent("public_dynamic")
                                                // The answer can arrive after the fragment is
                                                // detached, so the broadcast is sent only while it
                                                // is still added, which keeps the activity!! call
                                                // from failing.
                                                if (isAdded) {
                                                    this@HomeDynamicFragment.activity!!.sendBroadcast(intent)
                                                }
                                            }

                                            // On failure nothing is saved, so the city stays empty
                                            // and a later fix will try the upload again.
                                            override fun onFail(data: LoginInfo?, code: Int, errorMsg: String) {
                                            }
                                        })
                                    }
                                }
                            }
                        }
                    })
                } else {
                    // Permission is still missing: the flag is cleared so the next resume checks
                    // again, and the list is replaced by a single placeholder.
                    isRequest = false
                    swipeRefreshLayout.isEnabled = false
                    multiTypeAdapter.items.clear()
                    multiTypeAdapter.add(0,Location())
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onCreateView, so the receiver never outlives the view it
        // updates.
        activity?.unregisterReceiver(myBroadcastReceiver)
    }

    /** 广播 更新资料  */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts that arrive while the fragment is detached are ignored.
            if (isAdded) {
                if ("edit_information" == intent?.action) {
                    // Only redraws the items already loaded; nothing is fetched again.
                    multiTypeAdapter.notifyDataSetChanged()
                } else if ("public_dynamic" == intent?.action) {
                    // Turns pull-to-refresh back on, in case the placeholder path had turned it
                    // off.
                    swipeRefreshLayout.isEnabled=true
                    // The list is cleared and page reset before initData, so the reload starts
                    // again from page 1.
                    multiTypeAdapter.clear()
                    synchronized(this@HomeDynamicFragment) { // 重新获取数据
                        page = 1
                    }
                    initData()
                }
            }
        }
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance in the process; it records
         * whether a location request or data load has been started.
         */
        var isRequest = false
    }
}
