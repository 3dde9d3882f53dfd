/*
 * Builds the message tab: badges for unread comments and links, read from stored per-user counts,
 * and a list of Hyphenate chat conversations. Each refresh rebuilds that list from scratch.
 * Refresh is driven only by the "message" broadcast, which onResume sends itself, so returning to
 * the tab reloads both the counts and the conversations.
 */
package com.zenbetix.friend.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.hyphenate.chat.EMClient
import com.hyphenate.easeim.section.chat.activity.ChatActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseFragment
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.TitleView

/**
 *@包名：com.zenbetix.friend.message
 *@类名：ConversationListFragment
 * 消息页：收到的评论、收到的赞(各带未读数)，下面是聊天会话列表
 */
class ConversationListFragment : BaseFragment() {
    private var tv_comment_count: TextView? = null
    private var tv_link_count: TextView? = null
    private var ll_conversation: LinearLayout? = null
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it fires only while the
     * view and its TextViews exist.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refresh()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_conversation_list, container, false)
        val titleView = view.findViewById<TitleView>(R.id.title_bar)
        (titleView.layoutParams as LinearLayout.LayoutParams).topMargin = PublicUtil.getStatusBarHeight(activity)
        titleView.setTitle("消息")
        titleView.setLeftGone()
        tv_comment_count = view.findViewById(R.id.tv_comment_count)
        tv_link_count = view.findViewById(R.id.tv_link_count)
        ll_conversation = view.findViewById(R.id.ll_conversation)
        view.findViewById<View>(R.id.ll_comment_entry).setOnClickListener {
            startActivity(Intent(activity, CommentActivity::class.java))
        }
        view.findViewById<View>(R.id.ll_link_entry).setOnClickListener {
            startActivity(Intent(activity, LinkActivity::class.java))
        }
        // 收到推送或清空未读时刷新
        activity?.registerReceiver(receiver, IntentFilter("message"))
        return view
    }

    override fun onResume() {
        super.onResume()
        // 本页的接收器刷新列表，主页的接收器刷新角标(读过的会话也要更新)
        activity?.sendBroadcast(Intent("message"))
    }

    override fun onDestroyView() {
        activity?.unregisterReceiver(receiver)
        super.onDestroyView()
    }

    /**
     * When signed out, both badges hide with 0 and the list is left empty; the counts are written
     * before the container check.
     */
    private fun refresh() {
        val userId = PublicUtil.getLoginInfo()?.user_id
        // The keys match JPushReceiver's: user id plus type, such as "42comment".
        setCount(tv_comment_count, if (userId == null) 0 else PublicUtil.getInt(userId + "comment"))
        setCount(tv_link_count, if (userId == null) 0 else PublicUtil.getInt(userId + "link"))
        val container = ll_conversation ?: return
        // Rows are rebuilt on every call, so no stale rows remain after the conversations change.
        container.removeAllViews()
        if (userId == null) {
            return
        }
        // One row per conversation, in the order the chat client's map yields its values.
        for (conversation in EMClient.getInstance().chatManager().getAllConversations().values) {
            val item = layoutInflater.inflate(R.layout.adapter_conversation, container, false)
            item.findViewById<TextView>(R.id.tv_name).text = conversation.conversationId()
            // A conversation with no last message shows empty content.
            item.findViewById<TextView>(R.id.tv_content).text = conversation.lastMessage?.text
            setCount(item.findViewById(R.id.tv_unread), conversation.unreadMsgCount)
            item.setOnClickListener {
                ChatActivity.actionStart(activity, conversation.conversationId(), 1, null, null, null)
            }
            container.addView(item)
        }
    }

    private fun setCount(textView: TextView?, count: Int) {
        textView?.text = count.toString()
        // Zero hides the badge, and 3 shows "3".
        textView?.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
