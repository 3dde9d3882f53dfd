/*
 * Shows a paged list of NewsFollowInfo rows, with the integer "type" argument choosing the row
 * adapter and the list kind requested. onViewCreated wires load-more to initData and fetches page
 * 1; initData calls focusList for the current page on an IO thread and fills or extends the
 * adapter on the main thread. Each loaded row's statu is copied into saveStata. When an EventBus
 * event names a row's user, onMessageEvent rewrites statu from that saved value, so changes made
 * elsewhere show without reloading.
 */
package com.zenbetix.friend.home

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseFragment
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.me.adapter.FansAdapter
import com.zenbetix.friend.me.adapter.NewsFollowAdapter
import com.zenbetix.friend.me.model.MessageEvent
import com.zenbetix.friend.me.model.NewsFollowInfo
import com.zenbetix.friend.util.PublicUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FansFragment : BaseFragment() {
    /**
     * Set from the arguments. 0 selects FansAdapter rows and events matched on b_user_id, while 1
     * selects NewsFollowAdapter rows and events matched on user_id.
     */
    var type = 0
    lateinit var recyclerview: RecyclerView
    lateinit var fl_no_data: FrameLayout
    lateinit var tv_tip: TextView
    /**
     * Only grows, on a non-empty success, so after a failure load-more asks for the same page
     * again.
     */
    private var page = 1
    lateinit var loadMoreAdapter: LoadViewAdapter
    /**
     * The activity's otherUId extra, blanked by initData when it equals the login id; empty
     * selects the own-list branch of onMessageEvent.
     */
    var otherUId: String? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fans, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with unregister in onDestroyView, since EventBus throws when one instance
        // registers twice.
        EventBus.getDefault().register(this)
        // A missing key gives 0, but a fragment with no arguments bundle fails here.
        type = arguments?.getInt("type")!!
        recyclerview = view.findViewById(R.id.recyclerview)
        fl_no_data = view.findViewById(R.id.fl_no_data)
        tv_tip = view.findViewById(R.id.tv_tip)
        loadMoreAdapter = LoadViewAdapter()
        if (type==0){
            loadMoreAdapter.register(NewsFollowInfo::class.java,FansAdapter())
        }else{
            var adapter=NewsFollowAdapter()
            adapter.isTime=false
            loadMoreAdapter.register(NewsFollowInfo::class.java,adapter)
        }
        recyclerview.adapter = loadMoreAdapter
        // Load-more reruns initData, which uses the page already advanced by the last success.
        loadMoreAdapter.setMRequestLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                initData()
            }

        })
        initData()
    }

    fun initData() {
        otherUId = if (activity == null || activity!!.intent == null) null else activity!!.intent.getStringExtra("otherUId")
        val loginInfo = PublicUtil.getLoginInfo()
        // These locals are the ids sent. With no other user, both are the login id, or "" when
        // nobody is logged in.
        var otherUserId: String
        var user_id: String
        // Without another user's id, the logged-in user's own list is requested
        if (TextUtils.isEmpty(this.otherUId)) {
            user_id = if (loginInfo == null || TextUtils.isEmpty(
                    loginInfo.user_id
                )
            ) "" else loginInfo.user_id!!
            otherUserId = user_id
        } else {
            otherUserId = this.otherUId!!
            user_id = loginInfo?.user_id ?: ""
        }
        // An extra equal to the login id becomes "" so the own-list branch applies. A null extra
        // with a logged-in user leaves the field null, which also counts as empty.
        if (this.otherUId != if (loginInfo == null) null else loginInfo.user_id) {
            recyclerview.setTag(this.otherUId)
        } else {
            this.otherUId = ""
        }
        // Page, page size 15 and type go as strings, and results return on the main thread for the
        // view updates.
        NetWorkManager.getInstance().httpService.focusList(
            otherUserId,
            user_id,
            page.toString() + "",
            "15",
            type.toString() + ""
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<List<NewsFollowInfo>?>() {
                override fun onFail(
                    data: List<NewsFollowInfo>?,
                    code: Int,
                    errorMsg: String
                ) {
                    loadMoreAdapter.loadMoreFail()
                }

                override fun onSuccess(
                    commonInfo: CommonInfo<List<NewsFollowInfo>?>,
                    data: List<NewsFollowInfo>?
                ) {
                    // The placeholder is decided only on page 1, so an empty later page leaves it
                    // as it was.
                    if (page == 1) {
                        if (data == null || data.isEmpty()) {
                            fl_no_data.visibility = View.VISIBLE
                            if (type == 0) {
                                tv_tip.setText("暂无关注")

                            } else {
                                tv_tip.setText("暂无粉丝")

                            }
                        } else {
                            fl_no_data.visibility = View.GONE
                        }
                    }
                    // Ends load-more without advancing page. For example, 15 followers fill page
                    // 1, page 2 returns nothing, and loading stops.
                    if (data == null || data.isEmpty()) {
                        loadMoreAdapter.loadMoreEnd()
                        return
                    }
                    var newsFollowInfos = ArrayList<NewsFollowInfo>()
                    newsFollowInfos.addAll(data)
                    // The copy holds the same objects, so this sets saveStata on the rows given to
                    // the adapter.
                    for (i in newsFollowInfos) {
                        i.saveStata = i.statu
                    }
                    if (page == 1) {
                        loadMoreAdapter.refresh(data)
                    } else {
                        loadMoreAdapter.append(data)

                    }
                    loadMoreAdapter.loadMoreComplete()
                    page++
                }

            })
    }

    /**
     * Delivered on the main thread, so the adapter is notified directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Iterates a snapshot of the items while the shared rows change in place.
        var newsFollowInfos = ArrayList<Any>()
        newsFollowInfos.addAll(loadMoreAdapter.items)
        for (i in newsFollowInfos) {
            if (i is NewsFollowInfo) {
                // The own list handles events 1 to 4, and another user's list handles events 5, 7,
                // 8 and 9.
                if (TextUtils.isEmpty(otherUId)) {
                    // Results come from saveStata, so a repeated event gives the same statu. With
                    // event 1, a saved 8 or 7 becomes 7, and other values stay unchanged.
                    if (type == 1 && event.type == "1" && event.id == i.user_id) {
                        if (i.saveStata.equals("8")) {
                            i.statu = "7"

                        } else if (i.saveStata.equals("7")) {
                            i.statu = "7"

                        }
                        loadMoreAdapter.notifyDataSetChanged()

                    }
                    // Event 2 maps a saved 8 to 6 and a saved 7 to 8.
                    if (type == 1 && event.type == "2" && event.id == i.user_id) {
                        if (i.saveStata.equals("8")) {
                            i.statu = "6"

                        } else if (i.saveStata.equals("7")) {
                            i.statu = "8"

                        }
                        loadMoreAdapter.notifyDataSetChanged()

                    }
                    // Event 3 keeps a saved 7 and turns any other saved value into 8. Event 4 sets
                    // 6 regardless.
                    if (type == 0 && event.type == "3" && event.id == i.b_user_id) {
                        if (i.saveStata.equals("7")) {
                            i.statu = "7"
                        } else {
                            i.statu = "8"
                        }

                        loadMoreAdapter.notifyDataSetChanged()
                    }
                    if (type == 0 && event.type == "4" && event.id == i.b_user_id) {
                        i.statu = ("6")
                        loadMoreAdapter.notifyDataSetChanged()
                    }
                } else {
                    // Events 5 and 8 share one mapping: a saved 6 or 9 becomes 9, and anything
                    // else becomes 7.
                    if (type == 1 && event.type == "5" && event.id == i.user_id) {
                        if (i.saveStata.equals("6")) {
                            i.statu = "9"

                        } else if (i.saveStata.equals("9")) {
                            i.statu = "9"

                        } else if (i.saveStata.equals("8")) {
                            i.statu = "7"

                        } else {
                            i.statu = "7"

                        }
                        loadMoreAdapter.notifyDataSetChanged()

                    }
                    // Events 7 and 9 set 6 whatever was loaded.
                    if (type == 1 && event.type == "7" && event.id == i.user_id) {
                        i.statu = ("6")

                        loadMoreAdapter.notifyDataSetChanged()
                    }
                    if (type == 0 && event.type == "8" && event.id == i.b_user_id) {
                        if (i.saveStata.equals("6")) {
                            i.statu = "9"

                        } else if (i.saveStata.equals("9")) {
                            i.statu = "9"

                        } else if (i.saveStata.equals("8")) {
                            i.statu = "7"

                        } else {
                            i.statu = "7"

                        }
                        loadMoreAdapter.notifyDataSetChanged()

                    }
                    if (type == 0 && event.type == "9" && event.id == i.b_user_id) {
                        i.statu = ("6")

                        loadMoreAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

    }

    /**
     * Stops events from reaching a fragment whose views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }
}
