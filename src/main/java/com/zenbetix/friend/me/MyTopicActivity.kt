/*
 * Shows the logged-in user's followed topics in a list, loaded once from the server and then kept
 * in step with "topic_update" broadcasts. onCreate sets up a LoadViewAdapter with TopicAdapter for
 * PublicTopicInfo rows, calls initData, then registers the Notity receiver, which onDestroy
 * unregisters. initData replaces the rows with the server result and shows or hides the empty
 * placeholder. The receiver copies the current items, removes or appends one topic matched by
 * topic_id, and hands the copy back to the adapter.
 */
package com.zenbetix.friend.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.PublicTopicInfo
import com.zenbetix.friend.me.adapter.TopicAdapter
import com.zenbetix.friend.util.PublicUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MyTopicActivity : BaseActivity() {
    /**
     * Used by onCreate, the network callbacks and the receiver, so it must be assigned before
     * initData or registerReceiver run.
     */
    lateinit  var loadMoreAdapter: LoadViewAdapter
    lateinit var fl_no_data: FrameLayout
    /**
     * Kept as one instance so the object registered in onCreate is the same one unregistered in
     * onDestroy.
     */
    val notity = Notity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerview=findViewById<RecyclerView>(R.id.recyclerview)
        fl_no_data=findViewById(R.id.fl_no_data)
        loadMoreAdapter= LoadViewAdapter()
        // Rows of type PublicTopicInfo are drawn by TopicAdapter.
        loadMoreAdapter.register(PublicTopicInfo::class.java,TopicAdapter())
        recyclerview.adapter=loadMoreAdapter

        loadMoreAdapter.setMRequestLoadMoreListener(object :
            BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {

            }

        })

        initData()
        // From here until onDestroy, broadcasts with action "topic_update" reach Notity.
        registerReceiver(notity, IntentFilter("topic_update"))

    }

    /**
     * Uses the stored user id; with no login info or no user id no request is sent and the list
     * stays empty.
     */
    fun initData() {
        val loginInfo = PublicUtil.getLoginInfo()

        if (loginInfo != null && loginInfo!!.getUser_id() != null) {
            val id = loginInfo.getUser_id()
            // The request runs on the io scheduler and results arrive on the main thread, so the
            // callbacks may touch views.
            NetWorkManager.getInstance().httpService!!.focusTopicList(id!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<List<PublicTopicInfo>>() {
                    override fun onSuccess(
                        commonInfo: CommonInfo<List<PublicTopicInfo>?>,
                        list: List<PublicTopicInfo>?
                    ) {
                        // A null or empty result shows the placeholder and leaves the current rows
                        // untouched.
                        if (list != null && list.size>0) {
                            loadMoreAdapter.refresh(list);
                            loadMoreAdapter.loadMoreComplete();
                            fl_no_data.visibility= View.GONE
                        }else{
                            fl_no_data.visibility= View.VISIBLE
                        }
                    }

                    override fun onFail(
                        list: List<PublicTopicInfo>?,
                        code: Int,
                        errorMsg: String
                    ) {
                        // On failure the placeholder keeps whatever visibility it had.
                        loadMoreAdapter.loadMoreFail();
                    }
                })
        }
    }

     inner class Notity:BroadcastReceiver(){
         override fun onReceive(context: Context?, intent: Intent?) {
             if ("topic_update"==intent?.action){
                 // Rows are matched to this topic only by topic_id.
                 var publicTopicInfo=intent?.getSerializableExtra("publicTopicInfo") as PublicTopicInfo
                 if (intent!=null && 1==intent?.getIntExtra("type",0)){//删除话题
                     var items=loadMoreAdapter.getItems()
                     // Edits a copy of the current items, then passes the copy to refresh.
                     val oldData = ArrayList<Any>()
                     oldData.addAll(items)
                     for (item in oldData){
                         if (item is PublicTopicInfo){
                             if (publicTopicInfo.topic_id==item.topic_id){
                                 // Removing from the list being looped over is followed at once by
                                 // break, so the loop never steps past the removal. Example: rows
                                 // with topic ids 3, 5, 8 and a broadcast for 5 leave 3, 8; with
                                 // no match nothing is redrawn.
                                 oldData.remove(item)
                                 loadMoreAdapter.clear()
                                 loadMoreAdapter.notifyDataSetChanged()
                                 loadMoreAdapter.refresh(oldData)
                                 break
                             }
                         }
                     }
                 }else if (intent!=null && 2==intent?.getIntExtra("type",0)){//添加话题
                     var items=loadMoreAdapter.getItems()
                     val oldData = ArrayList<Any>()
                     oldData.addAll(items)
                     // Set when a row with the same topic_id is already shown, so the topic is
                     // never added twice.
                     var isContained=false
                     for (item in oldData){
                         if (item is PublicTopicInfo){
                             if (publicTopicInfo.topic_id==item.topic_id){
                                 isContained=true
                                 break
                             }
                         }
                     }
                     if (!isContained){
                         oldData.add(publicTopicInfo)
                     }
                     // Runs even when the topic was already present; a new topic goes last, e.g.
                     // rows 3, 8 plus topic 5 become 3, 8, 5.
                     loadMoreAdapter.refresh(oldData)
                     fl_no_data.visibility= View.GONE

                 }
             }
         }

     }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(notity)
    }


    override fun layoutId(): Int =R.layout.activity_my_topic
}
