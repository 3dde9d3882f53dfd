/*
 * Binds one user row (avatar, name, signature and a follow button) for a MultiType list and flips
 * that user's follow state over the network. The parent view captured in onCreateViewHolder is
 * shared by every row: its tag picks one of two status-to-label tables and one of two click
 * handlers (follow or follow1), and its RecyclerView adapter is refreshed after each change. A
 * click shows a LoadDialog, runs focusOtherUser or cancelFocusOtherUser on the io scheduler, and
 * handles the result on the main thread. On success it rewrites item.statu, redraws the list and
 * posts a MessageEvent on EventBus. onCreateViewHolder must run before any bind, because parent is
 * lateinit.
 */
package com.zenbetix.friend.me.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.me.PrivateActivity
import com.zenbetix.friend.me.model.MessageEvent
import com.zenbetix.friend.me.model.NewsFollowInfo
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.window.LoadDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import me.drakeet.multitype.ItemViewBinder

import org.greenrobot.eventbus.EventBus

class FansAdapter : ItemViewBinder<NewsFollowInfo, FansAdapter.ViewHolder>() {
    /**
     * Set in onCreateViewHolder and read by binding, click handling and notity; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var parent: ViewGroup

    override fun onBindViewHolder(holder: ViewHolder, item: NewsFollowInfo) {
        // saveStata is filled only while it is empty, so it keeps the first statu seen for this
        // item and is never changed by later toggles. Example: an item arrives with statu "7", so
        // saveStata becomes "7"; unfollowing sets statu to "6"; following again in follow reads
        // saveStata "7" and puts statu back to "7".
        if (TextUtils.isEmpty(item.saveStata)) {
            item.saveStata = item.statu
        }
        ImageUtil.setImageUser(holder.iv_pic, item.user_img)
        holder.tv_name.text = item.user_name
        holder.tv_time.text = item.signature
        // In tagged mode the button is hidden on the logged-in user's own row; in untagged mode it
        // is always shown.
        if (parent.tag != null) {
            if (item.b_user_id == PublicUtil.getLoginInfo()?.user_id) {
                holder.tv_follow.visibility = View.GONE
            } else {
                holder.tv_follow.visibility = View.VISIBLE
            }
        } else {
            holder.tv_follow.visibility = View.VISIBLE
        }

        // Untagged mode: "8" shows 已关注, "7" shows 相互关注, and any other value shows 关注 with the
        // white-text background. Tagged mode: "6" and "8" show 关注, "7" shows 相互关注 and "9" shows
        // 已关注; any other value leaves the text and style unchanged.
        if (parent.tag == null) {
            if (item.statu == "8") {
                holder.tv_follow.text = "已关注"
                holder.tv_follow.background = holder.tv_follow.resources.getDrawable(R.drawable.xianhu_follow_bg_shape)
                holder.tv_follow.setTextColor(Color.parseColor("#808080"))
            }else if (item.statu == "7"){
                holder.tv_follow.text = "相互关注"
                holder.tv_follow.background = holder.tv_follow.resources.getDrawable(R.drawable.xianhu_follow_bg_shape)
                holder.tv_follow.setTextColor(Color.parseColor("#808080"))
            }else{
                holder.tv_follow.text = "关注"
                holder.tv_follow.background = holder.tv_follow.resources.getDrawable(R.drawable.follow_bg_shape)
                holder.tv_follow.setTextColor(Color.parseColor("#FFFFFF"))
            }
        } else {
            if (item.statu == "6" || item.statu == "8") {
                holder.tv_follow.text = "关注"
                holder.tv_follow.setTextColor(Color.WHITE)
                holder.tv_follow.setBackgroundResource(R.drawable.follow_bg_shape)
            }else if (item.statu == "7"){
                holder.tv_follow.text = "相互关注"
                holder.tv_follow.setBackgroundResource(R.drawable.xianhu_follow_bg_shape)
                holder.tv_follow.setTextColor(Color.parseColor("#7E7C88"))
            }else if (item.statu == "9"){
                holder.tv_follow.text = "已关注"
                holder.tv_follow.setBackgroundResource(R.drawable.xianhu_follow_bg_shape)
                holder.tv_follow.setTextColor(Color.parseColor("#7E7C88"))
            }
        }

        // The listener is set again on every bind so that it captures the current item;
        // b_user_id!! throws if the id is null.
        holder.tv_follow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (parent.tag == null) {
                    follow(v.context, item, item.b_user_id!!)
                } else {
                    follow1(v.context, item, item.b_user_id!!)
                }
            }
        })

        // Tapping the avatar opens PrivateActivity for this row's user, passing the id as the
        // "userId" extra.
        holder.iv_pic.setOnClickListener {
            var intent = Intent(it.context, PrivateActivity::class.java)
            intent.putExtra("userId", item.b_user_id)
            it.context.startActivity(intent)
        }
    }

    /**
     * 关注
     */
    private fun follow(context: Context, item: NewsFollowInfo, bUerId: String) {
        // The dialog is shown before the request and dismissed in both the success and failure
        // callbacks. This handler serves the untagged status table.
        val loadDialog = LoadDialog(context)
        loadDialog.show()
        var statu = item.statu
        if (TextUtils.isEmpty(item.saveStata)) {
            item.saveStata = statu
        }
        // Cancel path: on success statu becomes "6" and event "2" is posted.
        // getLoginInfo()?.user_id!! throws if no login info or user id is available.
        if (statu == "7" || statu == "8") {
            //已经关注，取消关注
            NetWorkManager.instance.httpService.cancelFocusOtherUser(
                PublicUtil.getLoginInfo()?.user_id!!, bUerId
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<String>() {

                override fun onSuccess(commonInfo: CommonInfo<String>, data: String) {
                    loadDialog.dismiss()
                    item.statu = "6"
                    notity()
                    EventBus.getDefault().post(MessageEvent("2", item.b_user_id))
                }

                override fun onFail(data: String?, code: Int, errorMsg: String) {
                    loadDialog.dismiss()
                }

            })
        } else if (statu == "6") {
            //未关注过，关注
            NetWorkManager.instance.httpService.focusOtherUser(
                PublicUtil.getLoginInfo()?.user_id, bUerId
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<String>() {
                override fun onSuccess(commonInfo: CommonInfo<String>, data: String) {
                    loadDialog.dismiss()
                    // Restores the status from before the first toggle: a saveStata of "7" or "8"
                    // is kept, and anything else, such as a first-seen "6", becomes "7".
                    if (item.saveStata == "7") {
                        item.statu = "7"
                    } else if (item.saveStata == "8") {
                        item.statu = "8"
                    } else {
                        item.statu = "7"
                    }
                    notity()
                    EventBus.getDefault().post(MessageEvent("1", item.b_user_id))
                }

                override fun onFail(data: String?, code: Int, errorMsg: String) {
                    loadDialog.dismiss()
                }

            })
        } else loadDialog.dismiss()
    }

    /**
     * 关注
     */
    private fun follow1(context: Context, item: NewsFollowInfo, bUerId: String) {
        // Tagged-mode counterpart of follow, with its own status table and event codes.
        val loadDialog = LoadDialog(context)
        loadDialog.show()
        var statu = item.statu
        if (TextUtils.isEmpty(item.saveStata)) {
            item.saveStata = statu
        }
        // Cancel path for "7" and "9": on success statu becomes "6" and event "7" is posted with
        // bUerId.
        if (item.statu == "7" || item.statu == "9") {
            //已经关注，取消关注
            NetWorkManager.instance.httpService.cancelFocusOtherUser(
                PublicUtil.getLoginInfo()?.user_id!!, bUerId
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<String>() {

                override fun onSuccess(commonInfo: CommonInfo<String>, data: String) {
                    loadDialog.dismiss()
                    item.statu = "6"
                    notity()
                    EventBus.getDefault().post(MessageEvent("7", bUerId))
                }

                override fun onFail(data: String?, code: Int, errorMsg: String) {
                    loadDialog.dismiss()
                }

            })
        } else if (item.statu == "6" || item.statu == "8") {
            //未关注过，关注
            NetWorkManager.instance.httpService.focusOtherUser(
                PublicUtil.getLoginInfo()?.user_id!!, bUerId
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<String>() {
                override fun onSuccess(commonInfo: CommonInfo<String>, data: String) {
                    loadDialog.dismiss()
                    // Maps the first-seen status to the new one: "6" and "9" become "9", while "8"
                    // and anything else become "7". Example: a row first seen as "8" (shown as 关注)
                    // follows and becomes "7" (相互关注), unfollows to "6", and following again still
                    // reads saveStata "8", so it returns to "7".
                    if (item.saveStata == "6") {
                        item.statu = "9"
                    } else if (item.saveStata == "8") {
                        item.statu = "7"
                    } else if (item.saveStata == "9") {
                        item.statu = "9"
                    } else {
                        item.statu = "7"
                    }
                    notity()
                    EventBus.getDefault().post(MessageEvent("5", bUerId))
                }

                override fun onFail(data: String?, code: Int, errorMsg: String) {
                    loadDialog.dismiss()
                }

            })
        }
    }

    private fun notity() {
        // The whole list is redrawn because only the item object changed and no position is known.
        // The cast throws ClassCastException if parent is not a RecyclerView.
        if ((parent as RecyclerView).adapter != null) {
            (parent as RecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // Each call overwrites parent, so every row refers to the most recently passed container.
        // The row is inflated with attachToRoot false so the RecyclerView can attach it itself.
        this.parent = parent
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_fans, parent, false))
    }

    /**
     * Looks up the four row views once per inflated row, so binding does no findViewById calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_pic: ImageView = itemView.findViewById(R.id.iv_pic)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val tv_follow: TextView = itemView.findViewById(R.id.tv_follow)
    }
}
