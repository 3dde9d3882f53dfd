/*
 * Binds one ReplyCommentInfo row in a multitype list, showing the replier's avatar, name, reply
 * time and reply text, plus a preview of the replied-to post as either its first picture or its
 * text. Tapping the row opens HomeDetailActivity for that post's content_id. Tapping the comment
 * area opens a CommentPopu at the bottom of the host Activity's window. Text submitted there is
 * sent through replyChildContent on an IO thread, and the result is handled on the main thread. A
 * LoadDialog covers the request, and ViewHolder looks up each row's views once when the row is
 * inflated.
 */
package com.zenbetix.friend.message.adapter

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.ReplyCommentInfo
import com.zenbetix.friend.home.HomeDetailActivity
import com.zenbetix.friend.home.model.ChildModel
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.util.TimeHelp
import com.zenbetix.friend.window.CommentPopu
import com.zenbetix.friend.window.LoadDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.drakeet.multitype.ItemViewBinder

class CommentAdapter : ItemViewBinder<ReplyCommentInfo, CommentAdapter.ViewHolder>() {

    override fun onBindViewHolder(
        holder: ViewHolder,
        item: ReplyCommentInfo
    ) {
        ImageUtil.setImageUser(holder.iv_pic, item.user_img)
        holder.tv_name.text = item.user_name

        // reply_time is parsed as epoch digits; a null or empty time shows no time.
        val time = item.reply_time?.takeIf { it.isNotEmpty() }?.let { TimeHelp.format(it.toLong()) } ?: ""
        // A missing time still leaves the trailing space, so the label ends in a blank.
        holder.tv_comment_time.text = "评论了你 $time"
        holder.tv_content.text = item.reply_text

        // The preview is text when picture1 is null or empty and the image otherwise. Both
        // visibilities are set on every bind because recycled rows would otherwise keep the
        // previous item's state.
        if (TextUtils.isEmpty(item.picture1)) {
            holder.tv_dynamic.text = item.content
            holder.tv_dynamic.visibility = View.VISIBLE
            holder.iv_dynamic.visibility = View.GONE
        } else {
            holder.tv_dynamic.visibility = View.GONE
            holder.iv_dynamic.visibility = View.VISIBLE
            ImageUtil.setImage(holder.iv_dynamic, item.picture1)
        }

        // The listener is reset on each bind so it captures the current item, and every click
        // builds a new popup.
        holder.ll_comment.setOnClickListener {

            val commentPopu = CommentPopu(holder.ll_comment.context)
            // This cast requires the row's context to be an Activity, since its window's decor
            // view anchors the popup.
            val window = (holder.ll_comment.context as Activity).window
            commentPopu.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
            commentPopu.setOnCommentListener(object :
                CommentPopu.OnCommentListener {

                override fun comment(content: String) {
                    // A new loading dialog is created for each submission and blocks the screen
                    // until one of the three outcomes below dismisses it.
                    val dialog = LoadDialog(holder.ll_comment.context)
                    dialog.show()
                    // With no login info nothing is sent, and the loading dialog shown above closes.
                    PublicUtil.getLoginInfo()?.let { loginInfo ->
                        NetWorkManager.getInstance().httpService
                            .replyChildContent(
                                item.content_id!!,
                                loginInfo.user_id!!,
                                content, item.reply_id, "0"
                            )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : BaseObserver<ChildModel>() {


                                // Only success closes the popup. On failure it stays open, so the
                                // user can send again.
                                override fun onSuccess(
                                    commonInfo: CommonInfo<ChildModel>,
                                    data: ChildModel?
                                ) {
                                    commentPopu.dismiss()
                                    dialog.dismiss()
                                    Toast.makeText(App.context, "已回复", Toast.LENGTH_SHORT).show()
                                }

                                // Failure closes only the loading dialog, and errorMsg and code
                                // are not shown to the user here.
                                override fun onFail(data: ChildModel?, code: Int, errorMsg: String) {
                                    dialog.dismiss()
                                }
                            })
                    } ?: dialog.dismiss()
                }
            })
        }

        // The whole row opens the post, while the nested comment area handles its own click for
        // replying.
        holder.itemView.setOnClickListener {
            val intent = Intent(it.context, HomeDetailActivity::class.java)
            intent.putExtra("content_id", item.content_id)
            it.context.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        // The view is inflated with the parent's layout params but not attached, because
        // RecyclerView attaches it itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_comment, parent, false)
        return ViewHolder(view)
    }

    /**
     * Caches the row's views so binding avoids repeated findViewById calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_pic: ImageView = itemView.findViewById(R.id.iv_pic)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_comment_time: TextView = itemView.findViewById(R.id.tv_comment_time)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)
        val iv_dynamic: ImageView = itemView.findViewById(R.id.iv_dynamic)
        val tv_dynamic: TextView = itemView.findViewById(R.id.tv_dynamic)

        val ll_comment: LinearLayout = itemView.findViewById(R.id.ll_comment)
    }
}
