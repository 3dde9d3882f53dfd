/*
 * Shows a topic's posts as a paged list that is fetched from the server 15 items at a time.
 * onCreateView builds the list and hooks both pull-to-refresh and load-more to initData. It then
 * runs the first load and registers a receiver for two broadcast actions. The shared page counter
 * drives every request: a response for page 1 replaces the list, later responses are appended, and
 * each non-empty response moves the counter forward. Refresh and the "public_dynamic" broadcast
 * reset the counter to 1 before reloading, and each response may update the host TopicActivity's
 * topicButton.
 */
package com.zenbetix.friend.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseFragment
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.dynamic.adapter.DynamicAdapter
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.home.adapter.LocationAdapter
import com.zenbetix.friend.home.model.Location
import com.zenbetix.friend.me.TopicActivity
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.MySwipeRefreshLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TopicFragment : BaseFragment() {
    /**
     * Holds mixed items: HomeInfo posts and Location entries, each drawn by the adapter registered
     * for its class.
     */
    lateinit var multiTypeAdapter: LoadViewAdapter
    lateinit var swipeRefreshLayout: MySwipeRefreshLayout
    /**
     * Next page to request. Starts at 1 and is raised by one only after a response that carries
     * data.
     */
    private var page: Int = 1
    var rv_dynamic: RecyclerView? = null
    var myBroadcastReceiver: MyBroadcastReceiver? = null
    var isMe = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home_dynamic, null)
        initView(view)
        swipeRefreshLayout.isEnabled=true
        initData()
        myBroadcastReceiver= MyBroadcastReceiver()
        val filter=IntentFilter()
        filter.addAction("edit_information")
        filter.addAction("public_dynamic")
        // Registered on the activity rather than the fragment, and unregistered from it in
        // onDestroyView, so a recreated view registers its own.
        activity?.registerReceiver(myBroadcastReceiver,filter)
        return view
    }

    private fun initView(view: View) {
        rv_dynamic = view.findViewById(R.id.id_stickynavlayout_innerscrollview)
        multiTypeAdapter = LoadViewAdapter()
        multiTypeAdapter.register(HomeInfo::class.java, DynamicAdapter().apply {
            this.isMore = false
            // If the argument or the whole arguments bundle is missing, this falls back to true.
            this.isTopic=this@TopicFragment.arguments?.getBoolean("isTopicXianshi", true)?:true
        })
        multiTypeAdapter.register(Location::class.java, LocationAdapter())
        rv_dynamic?.adapter = multiTypeAdapter
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        // Load-more calls initData without touching page, so it requests the page after the last
        // one that loaded.
        multiTypeAdapter.mRequestLoadMoreListener = object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                initData()
            }
        }
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Resetting page first makes the response replace the list instead of appending to
                // it.
                page = 1
                initData()
            }

        })
    }

    private fun initData() {
        val loginInfo = PublicUtil.getLoginInfo()
        // With no login info or a blank user_id, an empty string is sent as the user id.
        val user_id: String = if (loginInfo != null && !TextUtils.isEmpty(loginInfo.user_id)) {
            loginInfo.user_id!!
        } else ""
        val topid=arguments?.getString("topid")
        // getInt gives 0 for a missing key, while a missing bundle gives null, which the string
        // template below sends as "null".
        val recentContent=arguments?.getInt("page")
        // The page asked for, so a late answer to an earlier request is placed by its own page.
        val pageNum = page
        // Sends the page number, a page size of 15 and the page argument, all as strings. The
        // response is delivered on the main thread so the views can be touched.
        NetWorkManager.getInstance().httpService.getOneALLtopic(user_id,topid, "$page", "15", "$recentContent")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<List<HomeInfo>>() {
                    override fun onSuccess(commonInfo: CommonInfo<List<HomeInfo>>, data: List<HomeInfo>?) {
                        if (commonInfo.isFocus!=null){
                            activity?.let {
                                (it as TopicActivity).setTopicButton(commonInfo.isFocus!!)
                            }
                        }
                        // A null or empty response means no further pages. For example, with pages
                        // 1 and 2 loaded, page is 3; an empty page 3 calls loadMoreEnd and page
                        // stays 3.
                        if (data != null && data.isNotEmpty()) {
                            // first page replaces the list, later pages are appended
                            if (pageNum == 1) {
                                multiTypeAdapter.refresh(data)
                                swipeRefreshLayout.isRefreshing = false
                            } else {
                                multiTypeAdapter.append(data)
                            }
                            multiTypeAdapter.loadMoreComplete()
                            // Because the counter only moves here, an empty or failed response
                            // leaves it in place and the same page is requested again.
                            synchronized(this@TopicFragment) {
                                page = pageNum + 1
                            }
                        } else {
                            // An empty first page clears the list, as the other feeds do.
                            if (pageNum == 1) multiTypeAdapter.clear()
                            multiTypeAdapter.loadMoreEnd()
                            swipeRefreshLayout.isRefreshing = false
                        }
                    }

                    override fun onFail(data: List<HomeInfo>?, code: Int, errorMsg: String) {
                        // Shows the load-more failure state and stops the refresh spinner; page is
                        // unchanged.
                        multiTypeAdapter.loadMoreFail()
                        swipeRefreshLayout.isRefreshing = false
                    }
                })
    }
    override fun onResume() {
        super.onResume()
    }
    companion object{
        var isRequest=false
    }
    override fun onDestroy() {
        super.onDestroy()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.unregisterReceiver(myBroadcastReceiver)
    }
    inner class MyBroadcastReceiver:BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts that arrive while the fragment is not attached are ignored.
            if (isAdded)when(intent?.action){
                "edit_information" ->{
                    // A profile edit only redraws the current items and does not fetch again.
                    multiTypeAdapter.notifyDataSetChanged()
                }
                "public_dynamic"->{
                    // a new post was published: clear the list and reload from the first page
                    swipeRefreshLayout.isEnabled=true
                    multiTypeAdapter.clear()
                    synchronized(this@TopicFragment){
                        // With page back at 1, the reload's response goes through refresh and
                        // fills the cleared list.
                        page=1
                    }
                    initData()
                }
            }
        }
    }
}
