/*
 * Shows one post's detail screen. The screen is a single mixed list: a header item, then paged
 * top-level comments, each followed by its embedded preview replies and an optional
 * expand/collapse row. onCreate wires the row adapters and listeners, asks for the first page of
 * comments and fetches the full post, which replaces the placeholder header at index 0. Several
 * maps keyed by a parent comment's reply_id record which children were added, which replies were
 * posted locally and which page each parent's replies are on; the expand row's listener and
 * loadChild keep these maps in step. Posting a comment or reply inserts the server's returned item
 * into the list without reloading.
 */
package com.zenbetix.friend.home

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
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
import com.zenbetix.friend.entity.CommentInfo
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.home.adapter.ChildCommentAdapter
import com.zenbetix.friend.home.adapter.ChildLoadMoreAdapter
import com.zenbetix.friend.home.adapter.HomeHeaderAdapter
import com.zenbetix.friend.home.adapter.ParentCommentAdapter
import com.zenbetix.friend.home.model.ChildLoadMoreBean
import com.zenbetix.friend.home.model.ChildModel
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.TitleView
import com.zenbetix.friend.window.CommentPopu
import com.zenbetix.friend.window.LoadDialog
import com.zenbetix.friend.window.ReportPopu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeDetailActivity : BaseActivity() {

    /**
     * Post shown in the header. It comes from the "homeInfo" extra or is a blank HomeInfo, and
     * getDetail later swaps it for the server copy. Its content_id gates every request here: while
     * it is empty, comment, initData and loadChild return at once.
     */
    var homeInfo: HomeInfo? = null

    /**
     * Backing list passed to the adapter with setItems. Index 0 holds the header, and getDetail
     * relies on that when it reinserts the fetched post at 0.
     */
    lateinit var items: ArrayList<Any>
    lateinit var multiTypeAdapter: LoadViewAdapter

    /**
     * Next page of top-level comments to request, starting at 1. initData raises it only after a
     * non-empty page, so an empty or failed page is requested again on the next load-more.
     */
    var page = 1
    /**
     * Per parent reply_id, the child items this screen added under that parent, either by paging
     * in loadChild or by posting in comment. Collapsing removes exactly these from the adapter and
     * then empties the list.
     */
    val childMap = HashMap<String, ArrayList<Any>>()

    /**
     * Maps a parent reply_id to that parent's locally posted replies, keyed by child reply_id.
     * loadChild drops any paged child whose id is found here, so a reply is not shown twice.
     * Collapsing clears the parent's inner map.
     */
    val commentChildMap: HashMap<String, HashMap<String, ChildModel>> = HashMap()
    /**
     * Top-level comments already in the list, keyed by reply_id, whether they were loaded by
     * initData or posted through comment. initData skips any page entry whose id is already here,
     * for example a comment the user just posted that a later page returns again.
     */
    val commentParentMap: HashMap<String, CommentInfo> = HashMap()

    /**
     * previewChildMap holds the preview children that came embedded with each parent.
     */
    val previewChildMap: HashMap<String, List<ChildModel>> = HashMap()

    /**
     * Next page of children for each parent reply_id. loadChild creates the entry as 1 on first
     * expand and raises it after each non-empty page; collapsing resets it to 1.
     */
    val pageMap = HashMap<String, Int>()
    lateinit var title_bar: TitleView

    override fun layoutId() = R.layout.activity_home_detail

    /**
     * initView must run first because it sets homeInfo, items and multiTypeAdapter, which both
     * later calls use. initData only sends a request here when the intent carried a HomeInfo with
     * a content_id, while getDetail can also fetch using the "content_id" extra alone.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initData()
        getDetail()
    }


    fun initView() {
        val serializableExtra = intent.getSerializableExtra("homeInfo")
        serializableExtra?.let {
            homeInfo = serializableExtra as HomeInfo
        }

        val rvDetail: RecyclerView = findViewById(R.id.rv_detail)
        title_bar = findViewById(R.id.title_bar)
        // Pushes the title bar below the status bar. The layout params are read as LinearLayout
        // params, so the title bar must sit inside a LinearLayout.
        val layoutParams = title_bar.layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = PublicUtil.getStatusBarHeight(this)
        val parentAdapter = ParentCommentAdapter()
        val childAdapter = ChildCommentAdapter()
        val loadMoreAdapter = ChildLoadMoreAdapter()
        items = arrayListOf()
        multiTypeAdapter = LoadViewAdapter()
        // This empty listener is replaced below once load-more is enabled.
        multiTypeAdapter.setMRequestLoadMoreListener { }

        // Each item class is bound to one row adapter, so the class of each object in items picks
        // its row type: HomeInfo for the header, CommentInfo for a parent, ChildModel for a child
        // and ChildLoadMoreBean for the expand/collapse row.
        multiTypeAdapter.register(HomeInfo::class.java, HomeHeaderAdapter())
        multiTypeAdapter.register(CommentInfo::class.java, parentAdapter)
        multiTypeAdapter.register(ChildModel::class.java, childAdapter)
        multiTypeAdapter.register(ChildLoadMoreBean::class.java, loadMoreAdapter)
        multiTypeAdapter.setItems(items)
        rvDetail.adapter = multiTypeAdapter
        // The header sits at index 0 before any comments arrive, so a blank HomeInfo is added even
        // when no extra was passed; getDetail replaces it later.
        if (homeInfo != null) {
            items.add(homeInfo!!)
        } else {
            homeInfo = HomeInfo()
            items.add(homeInfo!!)
        }
        multiTypeAdapter.notifyDataSetChanged()

        loadMoreAdapter.setOnLoadMoreInterface(object : ChildLoadMoreAdapter.onLoadMore {
            override fun onLoadMore(position: Int, childLoadMoreBean: ChildLoadMoreBean) {
                // textTip holds the row's state. After a successful loadChild it holds the
                // collapse text, so a tap collapses; any other text requests the next page.
                // Example: childreCount 10 with 3 previews gives hiddenCount 7, and the tip
                // becomes "展开7条回复".
                if (childLoadMoreBean.textTip.equals("收起")) {
                    val hiddenCount = if (childLoadMoreBean.commentInfo?.parent_child_mes != null) {
                        childLoadMoreBean.commentInfo?.childreCount!! - (childLoadMoreBean.commentInfo?.parent_child_mes?.size!!)
                    } else {
                        childLoadMoreBean.commentInfo?.childreCount!!
                    }
                    val loadMoreModel = multiTypeAdapter.items[position] as ChildLoadMoreBean
                    loadMoreModel.textTip = "展开${hiddenCount}条回复"
                    // Only children added by paging or by local replies are tracked in childMap,
                    // so the preview children under the parent stay on screen; an empty first page
                    // left none.
                    multiTypeAdapter.removeAll(childMap[childLoadMoreBean.reply_id] ?: ArrayList<Any>())
                    pageMap[childLoadMoreBean.reply_id!!] = 1
                    // Scrolls back to the parent after its expanded children disappear. The scroll
                    // is skipped if the parent is no longer in the list.
                    val indexOf = multiTypeAdapter.items.indexOf(childLoadMoreBean.commentInfo!!)
                    if (indexOf > -1) {
                        rvDetail.smoothScrollToPosition(indexOf)
                    }
                    // Emptying childMap lets a later expand start from an empty tracking list at
                    // page 1. Clearing commentChildMap lets the local replies just removed come
                    // back through paging, since loadChild no longer filters them out.
                    childMap[childLoadMoreBean?.commentInfo?.reply_id]?.clear()
                    commentChildMap[childLoadMoreBean?.commentInfo?.reply_id]?.clear()
                } else {
                    loadChild(position, childLoadMoreBean)
                }
            }

        })
        // The bottom comment bar posts a top-level comment with replyId "0" and reply flag "1".
        // Because position is 1, the new comment is inserted directly below the header.
        findViewById<LinearLayout>(R.id.ll_comment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val popu = CommentPopu(this@HomeDetailActivity)
                popu.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                popu.setOnCommentListener(object : CommentPopu.OnCommentListener {
                    override fun comment(content: String) {
                        comment(1, false, content, "0", popu, null, "1")
                    }
                })
            }
        })

        // Tapping a child row opens the input popup. Its reply goes through comment with isChild
        // true, so the new reply is inserted one row below the tapped child.
        childAdapter.setOnItemClickListener(object : ChildCommentAdapter.OnItemClickListener {
            override fun onClick(item: ChildModel, position: Int) {
                val popu = CommentPopu(this@HomeDetailActivity)
                popu.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                popu.setText(item.user_name)
                popu.setOnCommentListener(object : CommentPopu.OnCommentListener {
                    override fun comment(content: String) {
                        // A reply to a child passes the child's parent CommentInfo and reply flag
                        // "0". A reply to a parent, in parentAdapter's listener, passes flag "1".
                        comment(position, true, content, item.reply_id!!, popu, item.commentInfo, "0")
                    }
                })
            }
        })

        // Tapping a parent works the same way with the parent as item, so the new child lands
        // directly under the parent, above its preview children.
        parentAdapter.setOnItemClickListener(object : ParentCommentAdapter.OnItemClickListener {
            override fun onClick(item: CommentInfo, position: Int) {
                val popu = CommentPopu(this@HomeDetailActivity)
                popu.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                popu.setText(item.user_name)

                popu.setOnCommentListener(object : CommentPopu.OnCommentListener {
                    override fun comment(content: String) {
                        comment(position, true, content, item.reply_id!!, popu, item, "1")
                    }
                })
            }
        })
        // Reaching the end of the list calls initData, which requests the current page of
        // top-level comments.
        multiTypeAdapter.setMLoadMoreEnable(true)
        multiTypeAdapter.setMRequestLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                initData()
            }
        })
        title_bar.setOnTitleClickListener(object : TitleView.OnTitleClickListener {
            override fun onTitleLeftClick() {
                finish()
            }

            // The right title action opens a report popup. Its delete callback opens
            // PublicDynamicActivity with pagerType 2 and the post author's user_id, then closes
            // the popup.
            override fun onTitleRightClick() {
                val reportPopu = ReportPopu(this@HomeDetailActivity, 0)
                reportPopu.showAsDropDown(title_bar.findViewById(R.id.toolbar_right_img))
                reportPopu.setOnDeleteListener(object : ReportPopu.OnDeleteListener {
                    override fun delete() {
                        val intent = Intent(this@HomeDetailActivity, PublicDynamicActivity::class.java)
                        intent.putExtra("pagerType", 2)
                        intent.putExtra("b_user_id", homeInfo?.user_id)
                        startActivity(intent)
                        reportPopu.dismiss()
                    }
                })
            }

        })

        // The report and delete menu is hidden when the logged-in user is the author. This check
        // runs again after the detail loads, in getDetail.
        PublicUtil.getLoginInfo()?.let { info ->
            if (homeInfo != null && info.user_id!! == homeInfo?.user_id) {
                title_bar.setRightGone()
            }
        }
    }

    /**
     * Uses the "content_id" extra first and falls back to the passed HomeInfo's content_id; with
     * neither, no request is made and the blank header stays. On success the first returned post
     * replaces the header. An empty list or a failure leaves the screen unchanged.
     */
    private fun getDetail() {
        var content_id = intent.getStringExtra("content_id")
        if (TextUtils.isEmpty(content_id)) {
            homeInfo?.let {
                content_id = homeInfo!!.content_id
            }
        }
        if (!TextUtils.isEmpty(content_id)) {
            NetWorkManager.getInstance().httpService.CommentAndDTToDetails(content_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<List<HomeInfo>>() {
                        override fun onSuccess(commonInfo: CommonInfo<List<HomeInfo>>, data: List<HomeInfo>?) {
                            if (data != null && data.isNotEmpty()) {
                                // asked must be read before homeInfo is replaced. It records
                                // whether the old header had a content_id, which is exactly when
                                // onCreate's initData sent a request.
                                val asked = !TextUtils.isEmpty(homeInfo?.content_id)
                                // The old header object is removed and the new one inserted at 0,
                                // so the header stays first and comment rows that already loaded
                                // stay after it.
                                items.remove(homeInfo!!)
                                homeInfo = data[0]
                                items.add(0, homeInfo!!)
                                multiTypeAdapter.notifyDataSetChanged()
                                // Comments are requested here only when onCreate's initData could
                                // not ask for them, because the placeholder HomeInfo had no content_id.
                                if (!asked) initData()
                                PublicUtil.getLoginInfo()?.let { info ->
                                    if (homeInfo != null && info.user_id!! == homeInfo?.user_id) {
                                        title_bar.setRightGone()
                                    }
                                }

                            }
                        }

                        override fun onFail(data: List<HomeInfo>?, code: Int, errorMsg: String) {
                        }
                    })
        }
    }

    /**
     * Posts a reply and inserts the server's result locally. With isChild true it calls
     * replyChildContent and inserts the returned ChildModel at position + 1; with false it calls
     * replyContent and inserts the CommentInfo at position. The loading dialog is dismissed on
     * success, on failure or when nobody is logged in. The input popup closes only on success, so
     * its text remains after a failure.
     */
    fun comment(position: Int, isChild: Boolean, content: String, replyId: String, commentPopu: CommentPopu, item: CommentInfo?, reply: String) {
        if (homeInfo == null || TextUtils.isEmpty(homeInfo?.content_id)) {
            return
        }

        val loadDialog = LoadDialog(this@HomeDetailActivity)
        loadDialog.show()
        if (isChild) {
            // With no logged-in user the dialog is dismissed and nothing is sent; the return
            // passes on dismiss's Unit result.
            val loginInfo = PublicUtil.getLoginInfo() ?: return loadDialog.dismiss()
            NetWorkManager.getInstance().httpService.replyChildContent(homeInfo?.content_id!!, loginInfo.user_id!!,
                    content, replyId, reply)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<ChildModel>() {
                        override fun onSuccess(commonInfo: CommonInfo<ChildModel>, data: ChildModel?) {
                            data?.let {
                                //一级回复
                                if (item != null) {
                                    // Replies posted locally are recorded per parent so that paged
                                    // child results in loadChild do not duplicate them.
                                    var cs = commentChildMap[item?.reply_id]
                                            ?: HashMap()
                                    cs[data.reply_id!!] = data
                                    commentChildMap[item?.reply_id!!] = cs
                                }

                                //二级回复
                                if (childMap[item?.reply_id!!] == null) {
                                    val arrayList = ArrayList<Any>()
                                    childMap[item?.reply_id!!] = arrayList
                                }
                                // Links the child to its parent, so a later tap on this child
                                // replies under the same parent through item.commentInfo.
                                data.commentInfo = item
                                item?.apply {
                                    // The parent's reply count grows here so that the collapse tip
                                    // in the load-more listener stays accurate.
                                    childreCount += 1
                                }

                                childMap[item?.reply_id]?.add(data)
                                // Example: tapping a parent at position 4 inserts the new child at
                                // 5, directly under it; tapping a child at 6 inserts the reply at
                                // 7.
                                multiTypeAdapter.add(position + 1, data)
                            }
                            commentPopu.dismiss()
                            loadDialog.dismiss()


                        }

                        override fun onFail(data: ChildModel?, code: Int, errorMsg: String) {
                            loadDialog.dismiss()
                        }
                    })
        } else {
            val loginInfo = PublicUtil.getLoginInfo() ?: return loadDialog.dismiss()
            NetWorkManager.getInstance().httpService.replyContent(homeInfo?.content_id!!, loginInfo.user_id!!, content, replyId, reply)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<CommentInfo>() {
                        override fun onSuccess(commonInfo: CommonInfo<CommentInfo>, data: CommentInfo?) {
                            data?.let {

                                // Records the new top-level comment so that initData skips it if a
                                // later page returns it.
                                data.reply_id?.apply {
                                    commentParentMap[this] = data
                                }

                                multiTypeAdapter.add(position, data)
                            }
                            commentPopu.dismiss()
                            loadDialog.dismiss()

                        }

                        override fun onFail(data: CommentInfo?, code: Int, errorMsg: String) {
                            loadDialog.dismiss()
                        }
                    })

        }
    }

    /**
     * Fetches the current page of top-level comments, 15 per page. Each new parent is followed by
     * its preview children and, when childreCount exceeds the preview count, by one expand row.
     * Parents already in commentParentMap are skipped along with their previews. A non-empty page
     * is appended and advances page, an empty page ends load-more, and a failure marks load-more
     * failed without advancing.
     */
    fun initData() {
        if (homeInfo == null || TextUtils.isEmpty(homeInfo?.content_id)) {
            return
        }
        NetWorkManager.getInstance().httpService.getAllParentReply(
                homeInfo?.content_id!!, page.toString(),
                "15"
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<List<CommentInfo>>() {
                    override fun onSuccess(commonInfo: CommonInfo<List<CommentInfo>>, data: List<CommentInfo>?) {

                        if (data != null && data.isNotEmpty()) {
                            val cs = ArrayList<Any>()
                            data.forEach {
                                if (commentParentMap[it.reply_id] == null) {
                                    cs.add(it)
                                    // Preview children are linked to their parent and saved in
                                    // previewChildMap, which loadChild uses to filter its pages.
                                    if (it.parent_child_mes != null) {
                                        it.parent_child_mes?.forEach { model ->
                                            model.commentInfo = it
                                            cs.add(model)
                                        }
                                        previewChildMap[it.reply_id!!] = it.parent_child_mes!!
                                    }
                                    it.reply_id?.apply {
                                        commentParentMap[it.reply_id!!] = it

                                    }

                                    if (it.parent_child_mes != null) {
                                        // Example: childreCount 5 with 2 previews adds a row
                                        // reading "展开3回复", while 2 of 2 adds none. A parent
                                        // without parent_child_mes never gets an expand row.
                                        if (it.childreCount > it.parent_child_mes?.size!!) {
                                            val bean = ChildLoadMoreBean()
                                            bean.textTip = "展开" + (it.childreCount - (it.parent_child_mes?.size
                                                    ?: 0)) + "回复"
                                            bean.commentInfo = it
                                            bean.reply_id = it.reply_id
                                            cs.add(bean)
                                        }
                                    }


                                }


                            }
                            // page advances whenever the server returned data, even when every
                            // parent was already known and cs is empty.
                            multiTypeAdapter.append(cs)
                            multiTypeAdapter.loadMoreComplete()
                            page++
                        } else {
                            multiTypeAdapter.loadMoreEnd()
                        }

                    }

                    override fun onFail(data: List<CommentInfo>?, code: Int, errorMsg: String) {
                        multiTypeAdapter.loadMoreFail()
                    }

                })
    }

    /**
     * Fetches a page of one parent's children, 15 per page, at the page stored in pageMap.
     * Children posted locally or already shown as previews are dropped, and the rest are handed to
     * the adapter with the expand row's position and tracked in childMap so that collapsing can
     * remove them. After any successful response the row switches to its collapse text; a failure
     * changes nothing.
     */
    fun loadChild(position: Int, childLoadMoreBean: ChildLoadMoreBean) {
        if (homeInfo == null || TextUtils.isEmpty(homeInfo?.content_id)) {
            return
        }

        if (pageMap.get(childLoadMoreBean.reply_id) == null) {
            pageMap[childLoadMoreBean.reply_id!!] = 1
        }

        NetWorkManager.getInstance().httpService.getAllChildrenReply(
                homeInfo?.content_id!!,
                childLoadMoreBean.reply_id!!,
                pageMap[childLoadMoreBean.reply_id!!].toString(),
                "15"
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<List<ChildModel>>() {
                    override fun onSuccess(commonInfo: CommonInfo<List<ChildModel>>, data: List<ChildModel>?) {
                        if (data != null && data.isNotEmpty()) {
                            // The tip is set before the rows are added, so the next tap on this
                            // row collapses instead of fetching another page.
                            childLoadMoreBean.textTip = "收起"
                            val cs = ArrayList<Any>()
                            data.forEach { d ->

                                if (commentChildMap[childLoadMoreBean.commentInfo?.reply_id] != null && commentChildMap[childLoadMoreBean.commentInfo?.reply_id]!![d.reply_id!!] != null) {
                                    return@forEach
                                }

                                var isPreview = false
                                // Children are collected only when this parent has a preview entry
                                // in previewChildMap, and any child already in that preview is left out.
                                previewChildMap[childLoadMoreBean.commentInfo?.reply_id]?.apply {
                                    // return@forEach only ends the current lambda call, so the
                                    // scan continues, but once isPreview is true it stays true.
                                    this.forEach {
                                        if (d.reply_id == it.reply_id) {
                                            isPreview = true
                                            return@forEach
                                        }
                                    }
                                    if (!isPreview) {
                                        d.commentInfo = childLoadMoreBean.commentInfo
                                        cs.add(d)
                                    }
                                }
                            }

                            if (childMap[childLoadMoreBean.commentInfo?.reply_id] == null) {
                                childMap[childLoadMoreBean.commentInfo?.reply_id!!] = ArrayList()
                            }
                            childMap[childLoadMoreBean.reply_id]?.addAll(cs)

                            multiTypeAdapter.append(position, cs)
                            // The page advances only when an entry exists, and loadChild always
                            // creates one before the request is sent.
                            pageMap[childLoadMoreBean.reply_id!!]?.let {
                                pageMap[childLoadMoreBean.reply_id!!] = it + 1
                            }
                        } else {
                            // An empty page still moves the row to the collapse state and redraws
                            // the list, so the next tap removes whatever childMap holds and resets
                            // paging.
                            childLoadMoreBean.textTip = "收起"
                            multiTypeAdapter.notifyDataSetChanged()
                        }

                    }

                    override fun onFail(data: List<ChildModel>?, code: Int, errorMsg: String) {
                    }

                })

    }
}
