/*
 * Runs a paged text search over home content and shows the results in a list. Three triggers call
 * initData: the tv_public view, the keyboard's search action and the adapter's load-more callback.
 * The first two reset page to 1 first. initData builds one request from the login info, the device
 * location and the query. It shows a loading dialog, then on the main thread replaces or appends
 * the results and advances page, or ends load-more.
 */
package com.zenbetix.friend.home

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.LoadViewAdapter
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.home.adapter.HomeDyanmicAdapter
import com.zenbetix.friend.util.Location
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.window.LoadDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchActivity : BaseActivity() {
    override fun layoutId() = R.layout.activity_search
    lateinit var et_content: EditText
    lateinit var multiTypeAdapter: LoadViewAdapter
    /**
     * The next page to request. It is reset to 1 by a new search and set to one past the page of
     * the last non-empty answer. A failure or an empty answer leaves it unchanged, so the next
     * load-more asks for the same page again.
     */
    var page = 1
    /** The text of the last search, which load-more goes on with. */
    private var query = ""
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rv_search = findViewById<RecyclerView>(R.id.rv_search)
        et_content = findViewById<EditText>(R.id.et_content)
        val tv_public = findViewById<TextView>(R.id.tv_public)
        val homeDynamicAdapter = HomeDyanmicAdapter()
        homeDynamicAdapter.isMe = false
        multiTypeAdapter = LoadViewAdapter()
        multiTypeAdapter.register(HomeInfo::class.java, homeDynamicAdapter)
        rv_search.adapter = multiTypeAdapter
        val linearLayout = findViewById<LinearLayout>(R.id.ll_tab)
        val linearParams = linearLayout.layoutParams as LinearLayout.LayoutParams
        // Pushes the tab row down by the status bar's height.
        linearParams.topMargin = PublicUtil.getStatusBarHeight(this)
        // Load-more goes on with the searched text, not whatever is in the box at that moment.
        multiTypeAdapter.mRequestLoadMoreListener = BaseQuickAdapter.RequestLoadMoreListener {
            initData()
        }
        findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener {
                finish()
            }
        tv_public.setOnClickListener {
            page = 1
            initData()
            hideKeyboard(it)
        }
        // Returns true for every action id, so the listener consumes all editor actions, but only
        // the search action starts a search.
        et_content.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                page = 1
                initData()
                hideKeyboard(et_content)
            }
            true
        }

    }

    @SuppressLint("CheckResult")
    private fun initData() {
        val loginInfo = PublicUtil.loginInfo
        // With no login info or an empty user_id, an empty user id is sent.
        val userId = if (loginInfo != null && !TextUtils.isEmpty(loginInfo.user_id)) loginInfo.user_id!! else ""
        // On page 1 the trimmed box text is read and saved into query; later pages reuse query.
        // For example, typing " cat " and pressing search sends "cat", and load-more keeps sending
        // "cat" even if the box has changed.
        val content = if (page == 1) et_content.text.toString().trim().also { query = it } else query
        if (content != null) {
            val location = Location.getLocation()
            // Without a known location, 0.0 is sent for both coordinates and the city is null.
            val lat = location?.latitude ?: 0.0
            val lng = location?.longitude ?: 0.0
            // Each request gets its own dialog, which is dismissed in both onFail and onSuccess.
            val dialog = LoadDialog(this)
            dialog.show()
            // The page asked for, so a late answer to an earlier request is placed by its own page.
            val pageNum = page
            // Asks for 15 items per page and sends longitude before latitude, both as strings.
            NetWorkManager.getInstance().httpService.getContentSearch(userId, page.toString(), "15",
                lng.toString(), lat.toString(), content, location?.city)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    BaseObserver<List<HomeInfo>>() {
                    override fun onFail(data: List<HomeInfo>?, code: Int, errorMsg: String) {
                        // page is not advanced here, so retrying load-more repeats the page that
                        // failed.
                        multiTypeAdapter.loadMoreFail()
                        dialog.dismiss()
                    }

                    override fun onSuccess(commonInfo: CommonInfo<List<HomeInfo>>, data: List<HomeInfo>?) {
                        if (data != null && data.isNotEmpty()) {
                            // Example: a new search sends pageNum 1, refreshes the list and sets
                            // page to 2. The next load-more sends 2, appends, and sets page to 3.
                            if (pageNum == 1) {
                                multiTypeAdapter.refresh(data)
                            } else {
                                multiTypeAdapter.append(data)
                            }
                            multiTypeAdapter.loadMoreComplete()
                            page = pageNum + 1
                        } else {
                            // A null or empty result is treated as the last page; on page 1 it
                            // clears the previous search's results.
                            if (pageNum == 1) multiTypeAdapter.clear()
                            multiTypeAdapter.loadMoreEnd()
                        }
                        dialog.dismiss()
                    }
                })
        }
    }

    /**
     * Hides the soft keyboard for the window the given view is attached to.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
