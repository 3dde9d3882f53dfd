/*
 * Lists received likes, requesting 15 per page from the receivedLike call. Creation zeroes a
 * stored counter keyed by user id plus "link", sends a "message" broadcast, pushes the title bar
 * below the status bar and loads page 1. The adapter's load-more callback reruns initData; page
 * moves forward only after a non-empty reply, so a failed call asks for the same page again.
 */
package com.zenbetix.friend.message

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.LinkInfo
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.message.adapter.LinkAdapter
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.TitleView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LinkActivity : BaseActivity() {
    lateinit var loadMoreAdapter: LoadViewAdapter
    var ll_link: LinearLayout? = null
    /**
     * Next page to fetch, starting at 1 and raised only after a page with items.
     */
    var page: Int = 1

    override fun layoutId(): Int {
        return R.layout.activity_link
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no login info exists, the key is "nulllink", as a null string plus text gives "null"
        // plus that text.
        PublicUtil.saveInt(PublicUtil.getLoginInfo()?.user_id + "link", 0)
        sendBroadcast(android.content.Intent("message"))
        val recyclerView: RecyclerView = findViewById(R.id.rv_link)
        ll_link = findViewById(R.id.ll_link)
        loadMoreAdapter = LoadViewAdapter()
        loadMoreAdapter.register(LinkInfo::class.java, LinkAdapter())
        recyclerView.adapter = loadMoreAdapter
        val titleView: TitleView = findViewById(R.id.title_bar)
        // This cast fails unless the title bar's parent is a LinearLayout; the top margin matches
        // the status bar height.
        val layoutParams: LinearLayout.LayoutParams = titleView.layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = PublicUtil.getStatusBarHeight(this)
        titleView.requestLayout()
        loadMoreAdapter.setMRequestLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                initData()
            }
        })
        initData()
    }

    fun initData() {
        val loginInfo: LoginInfo? = PublicUtil.getLoginInfo()
        // An empty user id is sent when there is no login or its id is empty.
        val userId = if (loginInfo == null || TextUtils.isEmpty(loginInfo.user_id)) "" else loginInfo.user_id!!
        NetWorkManager.getInstance().getHttpService().receivedLike(userId, page.toString(), "15")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<List<LinkInfo>>() {
                override fun onFail(data: List<LinkInfo>?, code: Int, errorMsg: String) {
                    loadMoreAdapter.loadMoreFail()
                }

                override fun onSuccess(commonInfo: CommonInfo<List<LinkInfo>>, data: List<LinkInfo>?) {
                    // Only the first page decides whether the empty view shows; later empty pages
                    // just end loading.
                    if (page == 1) {
                        if (data == null || data.isEmpty()) { //无数据
                            ll_link?.visibility = View.VISIBLE
                        } else {
                            ll_link?.visibility = View.GONE
                        }
                    }
                    if (data == null || data.isEmpty()) {
                        loadMoreAdapter.loadMoreEnd()
                    } else {
                        if (page == 1) {
                            // Page 1 replaces the items and later pages append, so two full pages
                            // of 15 leave 30 items with page at 3.
                            loadMoreAdapter.refresh(data)
                        } else {
                            loadMoreAdapter.append(data)
                        }
                        loadMoreAdapter.loadMoreComplete()
                        page++
                    }
                }
            })
    }
}
