/*
 * Shows a paged feed of dynamics in a RecyclerView, choosing one of three requests from the
 * fragment arguments: all dynamics when "dynamic" is non-empty, the logged-in user's own when isMe
 * is set, otherwise the home of the user given by userId. initView reads the arguments, wires the
 * adapter, pull-to-refresh and load-more, then starts the first load. initData sends the request
 * and, on the main thread, replaces, appends or clears the list. The shared page counter is reset
 * to 1 by refresh and by the "public_dynamic" broadcast, and it moves forward only after a
 * non-empty page arrives.
 */
package com.zenbetix.friend.dynamic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseFragment
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.dynamic.adapter.DynamicAdapter
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.me.MeFragment
import com.zenbetix.friend.util.PublicUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DynamicFragment : BaseFragment() {

    var rv_dynamic: RecyclerView? = null
    /**
     * 是否展示当前登录用户自己的动态
     */
    var isMe = false
    /**
     * Next page to request, starting at 1; it is set to one past the page that answered, never
     * incremented before a request.
     */
    private var page = 1

    /**
     * Created in initView, so initData and the receiver must not run before the view is created.
     */
    lateinit var multiTypeAdapter: LoadViewAdapter
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * 不为空时展示全部动态
     */
    var dynamic: String = ""

    /**
     * 需要显示的用户ID
     */
    var userId: String = ""

    /**
     * Kept in a field so onDestroyView can unregister the same instance that onCreateView
     * registered.
     */
    var myBroadcastReceiver: MyBroadcastReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_model_dynamic, null)
        initView(view)

        myBroadcastReceiver = MyBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("edit_information")
        intentFilter.addAction("public_dynamic")
        // Registered against the activity, so the receiver is unregistered in onDestroyView with the
        // same activity; without that it outlives the view, and a recreated view registers another.
        activity?.registerReceiver(myBroadcastReceiver, intentFilter)
        return view
    }


    private fun initView(view: View) {

        rv_dynamic = view.findViewById(R.id.id_stickynavlayout_innerscrollview)

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)

        val title_bar = view.findViewById<RelativeLayout>(R.id.rl_title)
        // The cast needs the title bar's parent to be a LinearLayout; the top margin of status-bar
        // height moves the title below the status bar, and requestLayout applies the new margin.
        val title_param = title_bar.layoutParams as LinearLayout.LayoutParams
        title_param.topMargin = PublicUtil.getStatusBarHeight(activity as Context)
        title_bar.requestLayout()

        //判断是否显示全部的动态信息--->如果是从个人中心过来直接显示个人相关的信息
        val bundle = arguments
        // The feed choice and user are read from arguments on every view creation, before the
        // first initData call needs them.
        dynamic = bundle?.getString("dynamic", "").toString()
        userId = bundle?.getString("userId", "").toString()
        var isShowTitle = true
        if (bundle != null) {
            isShowTitle = bundle.getBoolean("isShowTitle", true)
            isMe = bundle.getBoolean("isMe", false)
        }


        multiTypeAdapter = LoadViewAdapter()

        val adapter = DynamicAdapter()
        multiTypeAdapter.register(HomeInfo::class.java, adapter)
        // The adapter is told whether this is the current user's own feed through its isMore flag.
        adapter.isMore = isMe

        rv_dynamic?.adapter = multiTypeAdapter

        if (isShowTitle) {
            title_bar.visibility = View.VISIBLE
        } else {
            title_bar.visibility = View.GONE
        }

        // Load-more requests the page that the last successful load left in page, so after page 1
        // returns items the next call asks for page 2.
        multiTypeAdapter.setMRequestLoadMoreListener {
            initData()//加载更多
        }

        //刷新
        swipeRefreshLayout.setOnRefreshListener {
            page = 1
            initData()
        }

        initData()
    }


    /**
     * Picks the request by the dynamic, isMe and userId fields, asks for 15 items at a time, and
     * handles the answer in the observer's callbacks on the main thread.
     */
    private fun initData() {

        val loginInfo = PublicUtil.getLoginInfo()
        // The page asked for, so a late answer to an earlier request is placed by its own page.
        val pageNum = page

        //网络请求
        if (TextUtils.isEmpty(dynamic)) {

            if (isMe) {

                // The own feed needs a logged-in user id; without one no request is made.
                val userId = if (loginInfo != null && !TextUtils.isEmpty(loginInfo.user_id)) {
                    loginInfo.user_id!!
                } else {
                    ""
                }

                if (TextUtils.isEmpty(userId)) {
                    return
                }

                NetWorkManager.getInstance().httpService
                        .getMYContentOrDT(userId, page.toString(), "15", "1")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : BaseObserver<List<HomeInfo>>() {
                            // A failure leaves page unchanged, so the next load-more retries the
                            // same page.
                            override fun onFail(data: List<HomeInfo>?, code: Int, errorMsg: String) {
                                multiTypeAdapter.loadMoreFail()
                                if (swipeRefreshLayout.isRefreshing) {
                                    swipeRefreshLayout.isRefreshing = false
                                }
                            }

                            override fun onSuccess(commonInfo: CommonInfo<List<HomeInfo>>, data: List<HomeInfo>?) {
                                //刷新数据
                                if (data != null && !data.isEmpty()) {
                                    // Example: page 1 with items replaces the list and stops the
                                    // spinner, then page becomes 2; page 2 with items is appended
                                    // and page becomes 3.
                                    if (pageNum == 1) {
                                        multiTypeAdapter.refresh(data)
                                        swipeRefreshLayout.isRefreshing = false
                                    } else {
                                        multiTypeAdapter.append(data)
                                    }
                                    multiTypeAdapter.loadMoreComplete()
                                    page = pageNum + 1
                                } else {
                                    // An empty answer on page 1 clears the list; on any page it
                                    // ends load-more and leaves page as it was.
                                    if (pageNum == 1)
                                        multiTypeAdapter.clear()
                                    multiTypeAdapter.loadMoreEnd()
                                    swipeRefreshLayout.isRefreshing = false
                                }
                            }
                        })

            } else {


                // This branch uses the userId argument rather than the login, and makes no request
                // when it is empty.
                if (TextUtils.isEmpty(userId)) {
                    return
                }


                NetWorkManager.getInstance().httpService
                        .getOtherHome(userId, page.toString(), "15")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : BaseObserver<List<LoginInfo>>() {

                            override fun onFail(data: List<LoginInfo>?, code: Int, errorMsg: String) {
                                multiTypeAdapter.loadMoreFail()
                                if (swipeRefreshLayout.isRefreshing) {
                                    swipeRefreshLayout.isRefreshing = false
                                }
                            }

                            override fun onSuccess(commonInfo: CommonInfo<List<LoginInfo>>, data: List<LoginInfo>?) {

                                // The answer is read by position: element 0 carries the profile
                                // and element 1 carries the page of dynamics.
                                if (data != null) {

                                    // The profile is handed on only when this fragment sits inside
                                    // a MeFragment, so the host header can show it.
                                    if (parentFragment != null && parentFragment is MeFragment) {
                                        val meFragment = parentFragment as MeFragment
                                        val userInfo = data[0].userInfo
                                        if (userInfo != null) {
                                            meFragment.initData(userInfo)
                                        }
                                    }

                                    // The list is then paged exactly as in the other two feeds.
                                    val list = data[1].list
                                    if (list!!.isNotEmpty()) {
                                        if (pageNum == 1) {
                                            multiTypeAdapter.refresh(list)
                                            swipeRefreshLayout.isRefreshing = false
                                        } else {
                                            multiTypeAdapter.append(list)
                                        }
                                        multiTypeAdapter.loadMoreComplete()
                                        page = pageNum + 1
                                    } else {
                                        if (pageNum == 1)
                                            multiTypeAdapter.clear()
                                        multiTypeAdapter.loadMoreEnd()
                                        swipeRefreshLayout.isRefreshing = false
                                    }

                                }


                            }
                        })
            }

        } else {
            // Unlike the own feed, the all-dynamics request is sent even when no user is logged
            // in, with an empty user id.
            val userId = if (loginInfo != null && !TextUtils.isEmpty(loginInfo.user_id)) {
                loginInfo.user_id!!
            } else {
                ""
            }

            NetWorkManager.getInstance().httpService
                    .getAllDT(userId, page.toString(), "15")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<List<HomeInfo>>() {
                        override fun onFail(data: List<HomeInfo>?, code: Int, errorMsg: String) {
                            multiTypeAdapter.loadMoreFail()
                            if (swipeRefreshLayout.isRefreshing) {
                                swipeRefreshLayout.isRefreshing = false
                            }
                        }

                        override fun onSuccess(commonInfo: CommonInfo<List<HomeInfo>>, data: List<HomeInfo>?) {
                            //刷新数据
                            if (data != null && !data.isEmpty()) {
                                if (pageNum == 1) {
                                    multiTypeAdapter.refresh(data)
                                    swipeRefreshLayout.isRefreshing = false
                                } else {
                                    multiTypeAdapter.append(data)
                                }
                                multiTypeAdapter.loadMoreComplete()
                                page = pageNum + 1
                            } else {
                                // Each feed clears on an empty first page, so an emptied feed
                                // doesn't keep showing stale items after refresh.
                                if (pageNum == 1)
                                    multiTypeAdapter.clear()
                                multiTypeAdapter.loadMoreEnd()
                                swipeRefreshLayout.isRefreshing = false
                            }


                        }


                    })


        }


    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the receiver from the activity it was registered with, matching the
        // registration in onCreateView.
        activity?.unregisterReceiver(myBroadcastReceiver)
    }

    /**
     * Inner class so it can reach page, initData and the adapter of this fragment.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts that arrive while the fragment is not added are ignored.
            if (isAdded) {
                if ("edit_information" == intent?.action) {
                    // After profile edits the existing items are only redrawn; nothing is fetched
                    // again.
                    multiTypeAdapter.notifyDataSetChanged()
                } else if ("public_dynamic" == intent?.action) {
                    // A newly published dynamic reloads from page 1, so the first page replaces
                    // the list.
                    page = 1
                    initData()
                }
            }
        }

    }

}
