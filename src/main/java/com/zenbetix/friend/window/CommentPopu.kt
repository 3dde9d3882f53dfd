/*
 * A full-width input popup for comments. Send trims the text, then either warns about an empty
 * entry or passes the text to the listener, which decides when to dismiss. Showing the popup
 * requests focus and the keyboard; dismissing it hides the keyboard first.
 */
package com.zenbetix.friend.window

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.zenbetix.friend.R

/**
 *@包名：com.zenbetix.friend.window
 *@类名：CommentPopu
 * 底部评论输入框，点击发送把内容交给OnCommentListener，由调用方请求接口并dismiss
 */
class CommentPopu constructor(val context: Context) : PopupWindow() {
    private val et_comment: EditText
    private var onCommentListener: OnCommentListener? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.popu_comment, null)
        et_comment = view.findViewById(R.id.et_comment)
        val tv_send: TextView = view.findViewById(R.id.tv_send)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A non-null background is what lets outside touches close the popup.
        setBackgroundDrawable(ColorDrawable())
        this.isOutsideTouchable = true
        // 获得焦点才能输入
        this.isFocusable = true
        // 输入法弹出时输入框跟着上移
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        contentView = view
        tv_send.setOnClickListener {
            // Trimming makes an entry of only whitespace count as empty.
            val content = et_comment.text.toString().trim()
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(context, "请输入评论内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The popup stays open and keeps its text; if no listener is set, tapping send does
            // nothing.
            onCommentListener?.comment(content)
        }
    }

    //回复某人时的提示
    fun setText(name: String?) {
        // Only the hint changes, and any typed text stays.
        et_comment.hint = "回复 $name"
    }

    fun setOnCommentListener(onCommentListener: OnCommentListener) {
        this.onCommentListener = onCommentListener
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        et_comment.requestFocus()
        // Posting delays the keyboard request until after the popup's window has been shown.
        et_comment.post {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(et_comment, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun dismiss() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(et_comment.windowToken, 0)
        super.dismiss()
    }

    interface OnCommentListener {
        fun comment(content: String)
    }
}
