/*
 * Shows one post's detail screen: a header for the post, then its top-level comments, each
 * followed by preview replies and, if needed, a row for loading more replies. Every row lives in
 * one mixed list that the adapter draws by item class, and every method edits that list directly.
 * getDetail loads the header and then calls initData for the first page of comments, and the
 * adapter's load-more hook calls initData again for later pages. Tapping the comment bar or a row
 * opens a popup whose text goes to comment(), and tapping a load-more row calls loadChild to
 * expand replies or collapses them in place. Several maps keyed by the parent comment's reply_id
 * track what has already been shown, so rows are not added twice.
 */
package com.zenbetix.friend.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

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

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MsgDetailActivity : BaseActivity() {
    /**
     * Read from the intent. getDetail falls back to the header's content_id, and every request
     * method returns early while this is still empty.
     */
    var contentId: String? = null
    /**
     * Target reply from the intent. On the first comment page the list scrolls to the parent or
     * child row whose reply_id matches it.
     */
    var reply_id: String? = null
    lateinit var rv_detail: RecyclerView
    lateinit var title_bar: TitleView
    /**
     * This same list is handed to the adapter at the setup step, so adding or removing here
     * changes the adapter's data, and a notify call is then needed to redraw.
     */
    lateinit var items: ArrayList<Any>
    lateinit var multiTypeAdapter: LoadViewAdapter
    /**
     * Starts as an empty placeholder so position 0 is always the header row. getDetail swaps in
     * the fetched post.
     */
    var homeInfo: HomeInfo? = null
    /**
     * Page number for top-level comments. It is sent to getAllParentReply and goes up by one after
     * each non-empty page.
     */
    var page = 1
    /**
     * Maps a parent reply_id to the child rows added beyond the previews, whether by expanding or
     * by posting a reply. Collapsing removes exactly these rows from the adapter.
     */
    val childMap = HashMap<String, ArrayList<Any>>()
    /**
     * Maps a parent reply_id to replies posted from this screen. loadChild skips any fetched child
     * that has an entry here.
     */
    val commentChildMap = HashMap<String, HashMap<String, ChildModel>>()
    /**
     * Maps reply_id to each top-level comment already in the list. initData skips parents found
     * here, and a newly posted comment is recorded so a later page cannot add it again.
     */
    val commentParentMap = HashMap<String, CommentInfo>()
    /**
     * Maps a parent reply_id to its preview replies (parent_child_mes). loadChild uses it to drop
     * fetched replies that are already on screen.
     */
    val previewChildMap = HashMap<String, List<ChildModel>>()
    /**
     * Maps a parent reply_id to the next page of its replies. It starts at 1 and is reset to 1
     * when the replies are collapsed.
     */
    val pageMap = HashMap<String, Int>()
    override fun layoutId(): Int {
        return R.layout.activity_msg_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    fun initView() {
        contentId = intent.getStringExtra("content_id")
        reply_id = intent.getStringExtra("reply_id")
        rv_detail = findViewById(R.id.rv_detail)
        title_bar = findViewById(R.id.title_bar)
        // The cast needs the title bar's parent to be a LinearLayout. The top margin moves the bar
        // below the status bar.
        val layoutParams = title_bar.layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = PublicUtil.getStatusBarHeight(this)
        val parentCommentAdapter = ParentCommentAdapter()
        val childCommentAdapter = ChildCommentAdapter()
        val childLoadMoreAdapter = ChildLoadMoreAdapter()
        items = ArrayList()
        multiTypeAdapter = LoadViewAdapter()
        multiTypeAdapter.setMRequestLoadMoreListener {
        }
        // The adapter picks a binder by each item's runtime class, so the items list may mix these
        // four types in any order.
        multiTypeAdapter.register(HomeInfo::class.java, HomeHeaderAdapter())
        multiTypeAdapter.register(CommentInfo::class.java, parentCommentAdapter)
        multiTypeAdapter.register(ChildModel::class.java, childCommentAdapter)
        multiTypeAdapter.register(ChildLoadMoreBean::class.java, childLoadMoreAdapter)
        multiTypeAdapter.items = items
        rv_detail.adapter = multiTypeAdapter
        homeInfo = HomeInfo()
        items.add(homeInfo!!)
        multiTypeAdapter.notifyDataSetChanged()
        childLoadMoreAdapter.setOnLoadMoreInterface(object : ChildLoadMoreAdapter.onLoadMore {
            override fun onLoadMore(position: Int, childLoadMoreBean: ChildLoadMoreBean) {
                // Collapse branch, taken when the row shows the collapse label. The hidden count
                // is the total minus the previews, for example childreCount 10 with 3 previews
                // gives "展开7条回复".
                if (childLoadMoreBean.textTip == "收起") {
                    val hiddenCount = if (childLoadMoreBean.commentInfo?.parent_child_mes != null) {
                        childLoadMoreBean.commentInfo?.childreCount!! - childLoadMoreBean.commentInfo!!.parent_child_mes!!.size
                    } else {
                        childLoadMoreBean.commentInfo?.childreCount!!
                    }
                    val item = multiTypeAdapter.items[position] as ChildLoadMoreBean
                    item.textTip = "展开${hiddenCount}条回复"
                    val list = childMap[childLoadMoreBean.reply_id]
                    // Removes only the rows recorded in childMap, so the preview replies stay
                    // visible; an empty first page left none.
                    multiTypeAdapter.removeAll(list ?: ArrayList<Any>())
                    // Resets paging so the next expand fetches from the first page again.
                    pageMap[childLoadMoreBean.reply_id!!] = 1
                    // Scrolls back to the parent comment, because removing rows can leave the view
                    // far below it.
                    val indexOf = multiTypeAdapter.items.indexOf(childLoadMoreBean.commentInfo!!)
                    if (indexOf > -1) {
                        rv_detail.smoothScrollToPosition(indexOf)
                    }
                    // Clearing both maps means the next expand starts empty and does not skip
                    // replies posted earlier.
                    childMap[childLoadMoreBean.commentInfo?.reply_id]?.clear()
                    commentChildMap[childLoadMoreBean.commentInfo?.reply_id]?.clear()
                } else {
                    // Expand branch: fetch the next page of replies for this parent.
                    loadChild(position, childLoadMoreBean)
                }
            }
        })
        findViewById<LinearLayout>(R.id.ll_comment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val popu = CommentPopu(this@MsgDetailActivity)
                popu.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                popu.setOnCommentListener(object : CommentPopu.OnCommentListener {
                    override fun comment(comment: String) {
                        // Top-level comment: position 1 puts the new comment right under the
                        // header. replyId "0" and a null item select the non-child branch of
                        // comment().
                        this@MsgDetailActivity.comment(1, false, comment, "0", popu, null,"1")
                    }
                })
            }

        })

        childCommentAdapter.setOnItemClickListener(object : ChildCommentAdapter.OnItemClickListener {
            override fun onClick(item: ChildModel, position: Int) {
                val popu = CommentPopu(this@MsgDetailActivity)
                popu.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                popu.setText(item.user_name)
                popu.setOnCommentListener(object : CommentPopu.OnCommentListener {
                    override fun comment(comment: String) {
                        val replyParent = CommentInfo()
                        replyParent.b_user_id = item.user_id
                        replyParent.user_id = item.user_id
                        replyParent.content_id = item.commentInfo?.content_id
                        replyParent.reply_id = item.commentInfo?.reply_id
                        // The reply is filed under the child's parent comment (its reply_id), so
                        // comment() inserts it right after that parent's row.
                        this@MsgDetailActivity.comment(position, true, comment, item.commentInfo?.reply_id!!, popu, replyParent,"0")
                    }
                })
            }

        })

        parentCommentAdapter.setOnItemClickListener(object : ParentCommentAdapter.OnItemClickListener {
            override fun onClick(commentInfo: CommentInfo, position: Int) {
                val popu = CommentPopu(this@MsgDetailActivity)
                popu.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                popu.setText(commentInfo.user_name)
                popu.setOnCommentListener(object : CommentPopu.OnCommentListener {
                    override fun comment(comment: String) {
                        // With reply "1", comment() takes the target user from this parent's
                        // user_id.
                        this@MsgDetailActivity.comment(position, true, comment, commentInfo.reply_id!!, popu, commentInfo,"1")
                    }
                })
            }
        })

        // Scrolling to the end of the list calls initData for the next page of comments.
        multiTypeAdapter.setMLoadMoreEnable(true)
        multiTypeAdapter.setMRequestLoadMoreListener {
            initData()
        }

        title_bar.setOnTitleClickListener(object : TitleView.OnTitleClickListener {
            override fun onTitleLeftClick() {
                finish()
            }

            override fun onTitleRightClick() {

            }

        })
        PublicUtil.getLoginInfo()
        // Loads the header first; its success handler then loads the first page of comments.
        getDetail()
    }


    private fun getDetail() {
        // When the intent gave no content id, it falls back to the header's content_id.
        if (TextUtils.isEmpty(contentId)) {
            if (homeInfo != null) {
                contentId = homeInfo?.content_id
            }
        }
        if (TextUtils.isEmpty(contentId)) {
            return
        }
        // Fetches the post. On success only the first entry is used as the header, and comments
        // then load whether or not the list was empty.
        NetWorkManager.getInstance()
                .getHttpService()
                .CommentAndDTToDetails(contentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<List<HomeInfo>>() {
                    override fun onFail(data: List<HomeInfo>?, code: Int, errorMsg: String) {
                    }

                    override fun onSuccess(commonInfo: CommonInfo<List<HomeInfo>>, data: List<HomeInfo>?) {
                        data?.let {
                            if (it.isNotEmpty()) {
                                // Replaces the placeholder in place, so the header stays at
                                // position 0.
                                items.remove(homeInfo!!)
                                homeInfo = it[0]
                                items.add(0, homeInfo!!)
                                multiTypeAdapter.notifyDataSetChanged()
                                val loginInfo = PublicUtil.getLoginInfo()
                                loginInfo?.let {
                                    homeInfo?.let {
                                        // Hides the right-hand title action when the logged-in
                                        // user wrote the post. The `!!` throws if the login info
                                        // has no user_id.
                                        if (loginInfo.user_id!! == homeInfo?.user_id) {
                                            title_bar.setRightGone()
                                        }
                                    }
                                }
                            }
                        }
                        // Runs only on success; a failed detail request never loads comments.
                        initData()
                    }
                })
    }

    /**
     * isChild picks the request: replyChildContent inserts the new reply after its parent, and
     * replyContent inserts a new top-level comment at position. The loading dialog is shown before
     * the request and dismissed in both of its callbacks.
     */
    fun comment(position: Int, isChild: Boolean, content: String, replyId: String, commentPopu: CommentPopu, item: CommentInfo?, reply: String) {
        if (TextUtils.isEmpty(contentId)) {
            return
        }
        val loadDialog = LoadDialog(this)
        loadDialog.show()
        // Only replies to a child comment need the target user
        val userId = if ("1" == reply) {
            item?.user_id
        } else {
            item?.b_user_id
        }
        if (isChild) {
            // Returns early when there is no login info, so no request is made and the dialog closes.
            val loginInfo = PublicUtil.getLoginInfo() ?: return loadDialog.dismiss()
            NetWorkManager.getInstance()
                    .getHttpService()
                    .replyChildContent(contentId!!, loginInfo.user_id!!, userId!!, content, replyId, reply)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<ChildModel>() {
                        override fun onFail(data: ChildModel?, code: Int, errorMsg: String) {
                            loadDialog.dismiss()
                        }

                        override fun onSuccess(commonInfo: CommonInfo<ChildModel>, data: ChildModel?) {
                            data?.let {
                                if (item != null) {
                                    // Records the new reply under its parent's reply_id, which
                                    // loadChild checks to skip duplicates.
                                    val hashMap = commentChildMap[item.reply_id]
                                            ?: HashMap()
                                    hashMap[it.reply_id!!] = it
                                    commentChildMap[item.reply_id!!] = hashMap
                                }
                                // Makes sure a child list exists for this parent before the new
                                // reply is added to it below.
                                if (childMap[item?.reply_id!!] == null) {
                                    val hashArrayList = ArrayList<Any>()
                                    childMap[replyId] = hashArrayList
                                }
                                it.commentInfo = item
                                // Stored at the front of childMap's list so that collapsing also
                                // removes this reply.
                                childMap[item?.reply_id!!]?.add(0, it)
                                // Finds the adapter index of the parent whose reply_id equals
                                // replyId, and counts the new reply on that listed parent so the
                                // collapse branch computes the correct hidden count. `return@lit`
                                // only skips to the next element, and if nothing matches the index
                                // stays 0, so the reply lands at position 1.
                                var indexOfLastParent = 0
                                var index = 0
                                multiTypeAdapter.items.forEach lit@{
                                    if (it is CommentInfo && it.reply_id == replyId) {
                                        it.childreCount++
                                        indexOfLastParent = index
                                        return@lit
                                    }
                                    index++
                                }
                                // Placed directly below its parent, above any older replies.
                                multiTypeAdapter.add(indexOfLastParent + 1, it)
                            }
                            commentPopu.dismiss()
                            loadDialog.dismiss()
                        }
                    })
        } else {
            val loginInfo = PublicUtil.getLoginInfo()
            if (loginInfo != null) {
                NetWorkManager.getInstance()
                        .getHttpService()
                        .replyContent(contentId!!, loginInfo.user_id!!, "0", content, replyId, reply)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : BaseObserver<CommentInfo>() {
                            override fun onFail(data: CommentInfo?, code: Int, errorMsg: String) {
                                loadDialog.dismiss()
                            }

                            override fun onSuccess(commonInfo: CommonInfo<CommentInfo>, data: CommentInfo?) {
                                data?.let {
                                    if (it.reply_id != null) {
                                        // Stops initData from adding this comment a second time if
                                        // a later page returns it.
                                        commentParentMap[it.reply_id!!] = it
                                    }
                                    // From the comment bar, position is 1, so the newest comment
                                    // appears just below the header.
                                    multiTypeAdapter.add(position, it)
                                }
                                // Both popups close even when the response carries no data.
                                commentPopu.dismiss()
                                loadDialog.dismiss()
                            }
                        })
            } else loadDialog.dismiss()

        }
    }

    /**
     * Requests pages of 1000 comments. Each parent is followed by its preview replies and, when
     * more replies exist, a load-more row.
     */
    fun initData() {
        if (TextUtils.isEmpty(contentId)) {
            return
        }
        NetWorkManager.getInstance()
                .getHttpService()
                .getAllParentReply(contentId!!, page.toString(), "1000", "1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<List<CommentInfo>>() {
                    override fun onFail(data: List<CommentInfo>?, code: Int, errorMsg: String) {
                        multiTypeAdapter.loadMoreFail()
                    }

                    override fun onSuccess(commonInfo: CommonInfo<List<CommentInfo>>, data: List<CommentInfo>?) {
                        // An empty page ends paging for the list.
                        if (data == null || data.isEmpty()) {
                            //加载到最底了
                            multiTypeAdapter.loadMoreEnd()
                            return
                        }
                        val tempData = ArrayList<Any>()
                        data.forEach {
                            // Skips parents already shown, including ones posted from this screen.
                            if (commentParentMap[it.reply_id] == null) {
                                tempData.add(it)
                                // Preview replies are linked to their parent and follow it
                                // directly, and they are recorded in previewChildMap so loadChild
                                // will not show them again.
                                val list = it.parent_child_mes
                                if (list != null) {
                                    list.forEach { childModel ->
                                        childModel.commentInfo = it
                                        tempData.add(childModel)
                                    }
                                    previewChildMap[it.reply_id!!] = list
                                }
                                if (it.reply_id != null) {
                                    commentParentMap[it.reply_id!!] = it
                                }
                                if (it.parent_child_mes != null) {
                                    // A load-more row is added only when there are more replies
                                    // than previews, for example childreCount 5 with 2 previews
                                    // gives a tip with 3.
                                    if (it.childreCount > it.parent_child_mes!!.size) {
                                        val childLoadMoreBean = ChildLoadMoreBean()
                                        childLoadMoreBean.textTip = "展开${it.childreCount - it.parent_child_mes!!.size}回复"
                                        childLoadMoreBean.commentInfo = it
                                        childLoadMoreBean.reply_id = it.reply_id
                                        tempData.add(childLoadMoreBean)
                                    }
                                }

                            }
                        }
                        // Appended after the existing rows.
                        multiTypeAdapter.append(tempData)
                        multiTypeAdapter.loadMoreComplete()
                        // Only on the first page, the header sits at 0 followed by tempData, so
                        // index+1 is the adapter position. The 20 ms delay lets the appended rows
                        // lay out before scrolling, and `return` leaves run() at the first match.
                        if (page == 1) {
                            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                                override fun run() {
                                    tempData.forEach {
                                        if (it is CommentInfo) {
                                            if (it.reply_id == reply_id) {
                                                val index = tempData.indexOf(it) + 1
                                                rv_detail.smoothScrollToPosition(index)
                                                return
                                            }
                                        } else if (it is ChildModel) {
                                            if (it.reply_id == reply_id) {
                                                val index = tempData.indexOf(it) + 1
                                                rv_detail.smoothScrollToPosition(index)
                                                return
                                            }
                                        }
                                    }
                                }
                            }, 20)
                        }

                        // After a successful page, paging is marked ended and the page counter
                        // moves on.
                        multiTypeAdapter.loadMoreEnd()
                        page++
                    }

                })
    }

    /**
     * Fetches 15 replies per page for one parent and inserts the new ones at the load-more row's
     * position. The row's label is switched to collapse, so the next tap collapses.
     */
    fun loadChild(position: Int, childLoadMoreBean: ChildLoadMoreBean) {
        if (TextUtils.isEmpty(contentId)) {
            return
        }
        // Paging for this parent starts at page 1.
        if (pageMap[childLoadMoreBean?.reply_id!!] == null) {
            pageMap[childLoadMoreBean?.reply_id!!] = 1
        }
        NetWorkManager.getInstance()
                .getHttpService()
                .getAllChildrenReply(contentId!!, childLoadMoreBean?.reply_id!!, pageMap[childLoadMoreBean?.reply_id!!].toString(), "15")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<List<ChildModel>>() {
                    override fun onFail(data: List<ChildModel>?, code: Int, errorMsg: String) {

                    }

                    override fun onSuccess(commonInfo: CommonInfo<List<ChildModel>>, data: List<ChildModel>?) {
                        // With no more replies, only the label changes to collapse and the list is
                        // redrawn.
                        if (data == null || data.isEmpty()) {
                            //加载到最底了
                            childLoadMoreBean.textTip = "收起"
                            multiTypeAdapter.notifyDataSetChanged()
                            return
                        }
                        childLoadMoreBean.textTip = "收起"
                        val tempData = ArrayList<Any>()
                        data.forEach {
                            // Skips replies already recorded under this parent in commentChildMap.
                            if (commentChildMap[childLoadMoreBean.commentInfo?.reply_id]?.get(it.reply_id!!) != null) {
                                return@forEach
                            }
                            // A fetched reply is added only when this parent has a preview list
                            // and the reply is not one of those previews. `return@mylit` moves to
                            // the next preview and does not stop the loop.
                            val realList = previewChildMap[childLoadMoreBean.commentInfo?.reply_id]
                            //判断这个数据是当前页面出现过，出现过的话就跳过，不展示
                            if (realList != null) {
                                var isPreview = false
                                realList.forEach mylit@{ model ->
                                    if (it.reply_id == model.reply_id) {
                                        isPreview = true
                                        return@mylit
                                    }
                                }
                                if (!isPreview) {
                                    it.commentInfo = childLoadMoreBean.commentInfo
                                    tempData.add(it)
                                }

                            }
                        }
                        // Makes sure childMap has a list for this parent, so a later collapse can
                        // remove the rows added here.
                        val hashArrayList = ArrayList<Any>()
                        if (childMap[childLoadMoreBean.commentInfo!!.reply_id!!] == null) {
                            childMap[childLoadMoreBean.commentInfo!!.reply_id!!] = hashArrayList
                        }
                        childMap[childLoadMoreBean.reply_id!!]?.addAll(tempData)
                        // The new replies are added at the tapped load-more row's position.
                        multiTypeAdapter.append(position, tempData)
                        // Advances this parent's page; the entry always exists because it was set
                        // above.
                        pageMap[childLoadMoreBean.reply_id!!]?.let { pageMap[childLoadMoreBean.reply_id!!] = it + 1 }
                    }
                })
    }
}
