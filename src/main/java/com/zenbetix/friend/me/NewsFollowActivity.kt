/*
 * Shows a paged list of follow entries for the logged-in user and updates each row's follow status
 * from EventBus MessageEvent posts. onCreate registers with EventBus, sets up a LoadViewAdapter
 * with NewsFollowAdapter, moves the title bar below the status bar, and wires load-more to
 * initData, which it also calls for the first request. Each non-empty page advances the page
 * counter, and onDestroy unregisters from EventBus.
 */
package com.zenbetix.friend.me

import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.me.adapter.NewsFollowAdapter
import com.zenbetix.friend.me.model.MessageEvent
import com.zenbetix.friend.me.model.NewsFollowInfo
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.TitleView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NewsFollowActivity : BaseActivity() {
    lateinit var recyclerview:RecyclerView
    private lateinit var loadMoreAdapter: LoadViewAdapter
    /**
     * Sent with every request and advanced only after a non-empty page, so a failed or empty
     * response leaves it unchanged.
     */
    private var page = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onMessageEvent to be delivered; paired with unregister in onDestroy.
        EventBus.getDefault().register(this);

        recyclerview=findViewById(R.id.recyclerview)
        loadMoreAdapter= LoadViewAdapter()
        loadMoreAdapter.register(NewsFollowInfo::class.java,NewsFollowAdapter())
        recyclerview.adapter=loadMoreAdapter


        val title_bar=findViewById<TitleView>(R.id.title_bar)
        val layoutParams=title_bar.layoutParams as LinearLayout.LayoutParams
        // A top margin equal to the status bar height keeps the title bar below it; requestLayout
        // applies the changed params.
        layoutParams.topMargin=PublicUtil.getStatusBarHeight(this@NewsFollowActivity)
        title_bar.requestLayout()

        loadMoreAdapter.setMRequestLoadMoreListener(object :
            BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                // Each load-more request asks for the page currently held in page.
                initData()
            }

        })

        initData()
    }

     fun initData() {
        var loginInfo = PublicUtil.getLoginInfo()
        // Without login info or with an empty user id, the request is still sent with an empty
        // string.
        var user_id = ""
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo!!.getUser_id())) {
            user_id = loginInfo!!.getUser_id()!!
        }
        // The user id goes in twice, the page as a string, and "15" as the last-but-one argument.
        NetWorkManager.getInstance().httpService!!
            .focusList(
                user_id,
                user_id,
                page.toString(),
                "15",
                "1"
            )
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<List<NewsFollowInfo>>() {
                override fun onSuccess(
                    commonInfo: CommonInfo<List<NewsFollowInfo>?>,
                    newsFollowInfoList: List<NewsFollowInfo>?
                ) {
                    if (newsFollowInfoList != null && newsFollowInfoList.size>0) {
                        // A page value of 1 replaces the rows; any other value appends to them.
                        if (page==1)
                        loadMoreAdapter.refresh(newsFollowInfoList)
                        else
                            loadMoreAdapter.append(newsFollowInfoList)

                        loadMoreAdapter.loadMoreComplete()
                        page += 1
                    } else {
                        // A null or empty page stops further load-more and does not advance page.
                        loadMoreAdapter.loadMoreEnd()
                    }
                }

                override fun onFail(
                    data: List<NewsFollowInfo>?,
                    code: Int,
                    errorMsg: String
                ) {
                    // Since page is unchanged, the next load-more retries the same page.
                    loadMoreAdapter.loadMoreFail()
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
     fun onMessageEvent(messageEvent: MessageEvent) {
         val items =loadMoreAdapter.items
         // The copy holds the same row objects, so setting statu here changes the rows the adapter
         // shows.
         val oldData = ArrayList<Any>()
         oldData.addAll(items)
         for (item in oldData){
             if(item is NewsFollowInfo){
                 if ("5"==messageEvent.type && messageEvent.id==item.user_id){
                     if ("6"==item.saveStata){
                         item.statu="9"
                     }else if ("9"==item.saveStata){
                         item.statu="9"
                     }else if ("8"==item.saveStata){
                         item.statu="7"
                     }else{
                         item.statu="7"
                     }
                     // Called once per matching row, not once per event.
                     loadMoreAdapter.notifyDataSetChanged()
                 }else if ("7"==messageEvent.type && messageEvent.id==item.user_id){
                     item.statu="6"
                     loadMoreAdapter.notifyDataSetChanged()
                 }
             }
         }
    }
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

    }

    override fun layoutId(): Int =R.layout.activity_news_follow


}
