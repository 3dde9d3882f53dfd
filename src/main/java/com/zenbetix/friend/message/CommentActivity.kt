/*
 * Lists received comments, fetching 15 per request, page by page. Creation zeroes a stored counter
 * keyed by user id plus "comment", sends a "message" broadcast, offsets the title bar below the
 * status bar and requests page 1. Each load-more callback reruns initData, and page advances only
 * after a non-empty reply, so a failure retries the same page.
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
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.entity.ReplyCommentInfo
import com.zenbetix.friend.message.adapter.CommentAdapter
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.TitleView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CommentActivity : BaseActivity() {
    lateinit var loadMoreAdapter: LoadViewAdapter
    /**
     * Next page to request, starting at 1; it grows by one only after a page that returned items.
     */
    var page: Int = 1
    var ll_comment: LinearLayout? = null

    override fun layoutId(): Int {
        return R.layout.activity_comment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no login info the key becomes "nullcomment", since a null string plus text yields
        // "null" followed by that text.
        PublicUtil.saveInt(PublicUtil.getLoginInfo()?.user_id + "comment", 0)
        sendBroadcast(android.content.Intent("message"))
        val recyclerView: RecyclerView = findViewById(R.id.rv_comment)
        ll_comment = findViewById(R.id.ll_comment)
        loadMoreAdapter = LoadViewAdapter()
        loadMoreAdapter.register(ReplyCommentInfo::class.java, CommentAdapter())
        recyclerView.adapter = loadMoreAdapter
        val titleView: TitleView = findViewById(R.id.title_bar)
        // The cast requires the title bar to sit in a LinearLayout; a top margin equal to the
        // status bar height keeps it clear of that bar.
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
        // Without a login or with an empty id, an empty user id is sent rather than skipping the
        // request.
        val userId = if (loginInfo == null || TextUtils.isEmpty(loginInfo.user_id)) "" else loginInfo.user_id!!
        NetWorkManager.getInstance().getHttpService().receivedComment(userId, page.toString(), "15")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<List<ReplyCommentInfo>>() {
                // page is left unchanged, so the next load-more asks for the same page.
                override fun onFail(data: List<ReplyCommentInfo>?, code: Int, errorMsg: String) {
                    loadMoreAdapter.loadMoreFail()
                }

                override fun onSuccess(commonInfo: CommonInfo<List<ReplyCommentInfo>>, data: List<ReplyCommentInfo>?) {
                    // Only the first page decides whether the empty view shows; a later empty page
                    // just ends loading.
                    if (page == 1) {
                        if (data == null || data.isEmpty()) { //无数据
                            ll_comment?.visibility = View.VISIBLE
                        } else {
                            ll_comment?.visibility = View.GONE
                        }
                    }
                    if (data == null || data.isEmpty()) {
                        loadMoreAdapter.loadMoreEnd()
                    } else {
                        if (page == 1) {
                            // Page 1 replaces the list and later pages append; after two full
                            // pages of 15 the list holds 30 items and page is 3.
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
