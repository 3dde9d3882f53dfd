/*
 * Binds follow-list rows in a MultiType list: an avatar, a name, a time or signature line, and a
 * follow button whose label, colour and click action depend on the item's status string. The
 * parent ViewGroup captured in onCreateViewHolder is shared state. Its tag picks one of two status
 * schemes, and notity uses it to refresh the whole list. A button click shows a LoadDialog and
 * calls focusOtherUser or cancelFocusOtherUser on the io scheduler. Back on the main thread it
 * rewrites item.statu, refreshes the list and posts a MessageEvent over EventBus, while saveStata
 * keeps the first status seen so later transitions can be derived from it.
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
import com.zenbetix.friend.util.TimeHelp
import com.zenbetix.friend.window.LoadDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import me.drakeet.multitype.ItemViewBinder

import org.greenrobot.eventbus.EventBus

class NewsFollowAdapter : ItemViewBinder<NewsFollowInfo, NewsFollowAdapter.ViewHolder>() {
    /**
     * Set on every onCreateViewHolder call and read by binding, the click handlers and notity, so
     * none of them may run before the first holder is created.
     */
    private lateinit var parent: ViewGroup
    /**
     * Picks what tv_time shows: true gives the formatted focus_time, false the item's signature;
     * it is read at bind time, so a change shows on the next bind.
     */
    var isTime = true

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        this.parent = parent
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_news_follow, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: NewsFollowInfo) {
        ImageUtil.setImageUser(holder.iv_pic, item.user_img)
        // saveStata is filled only while empty, so it keeps the status from the first bind and
        // later changes to statu leave it alone; the click handlers key their results on it.
        if (TextUtils.isEmpty(item.saveStata)) {
            item.saveStata = item.statu
        }
        holder.tv_name.text = "${item.user_name}"
        // With a tagged parent, the follow button is hidden on the logged-in user's own entry
        if (parent.tag != null) {
            if (item.user_id == PublicUtil.loginInfo?.user_id) {
                holder.tv_ok.visibility = View.GONE
            } else {
                holder.tv_ok.visibility = View.VISIBLE
            }
        } else {
            holder.tv_ok.visibility = View.VISIBLE
        }

        // Untagged parent: statuses 8, 7 and 6 each get their own label, background and text
        // colour, and any other value leaves the button's text and style untouched.
        if (parent.tag == null) {
            if ("8" == item.statu) {
                holder.tv_ok.text = "回关"
                holder.tv_ok.background = holder.tv_ok.resources.getDrawable(R.drawable.follow_bg_shape)
                holder.tv_ok.setTextColor(Color.parseColor("#FFFFFF"))
            } else if ("7" == item.statu) {
                holder.tv_ok.text = "相互关注"
                holder.tv_ok.background = holder.tv_ok.resources.getDrawable(R.drawable.xianhu_follow_bg_shape)
                holder.tv_ok.setTextColor(Color.parseColor("#808080"))
            } else if ("6" == item.statu) {
                holder.tv_ok.text = "关注"
                holder.tv_ok.background = holder.tv_ok.resources.getDrawable(R.drawable.follow_bg_shape)
                holder.tv_ok.setTextColor(Color.parseColor("#FFFFFF"))
            }
        } else {
            // Tagged parent: 6 and 8 share the 关注 label, and 9 shows 已关注 in the same grey style as
            // 7.
            if ("6" == item.statu || "8" == item.statu) {
                holder.tv_ok.text = "关注"
                holder.tv_ok.setTextColor(Color.WHITE)
                holder.tv_ok.setBackgroundResource(R.drawable.follow_bg_shape)
            } else if ("7" == item.statu) {
                holder.tv_ok.text = "相互关注"
                holder.tv_ok.setBackgroundResource(R.drawable.xianhu_follow_bg_shape)
                holder.tv_ok.setTextColor(Color.parseColor("#7E7C88"))
            } else if ("9" == item.statu) {
                holder.tv_ok.text = "已关注"
                holder.tv_ok.setBackgroundResource(R.drawable.xianhu_follow_bg_shape)
                holder.tv_ok.setTextColor(Color.parseColor("#7E7C88"))
            }
        }

        if (isTime) {
            // focus_time is parsed with toLong and passed to TimeHelp.format; a null focus_time
            // gives an empty line, and a non-numeric one throws NumberFormatException.
            holder.tv_time.text = item.focus_time?.let { TimeHelp.format(it.toLong()) } ?: ""
        } else {
            holder.tv_time.text = item.signature
        }
        // The listener captures this bound item, so a click acts on whichever item was bound last
        // to this holder.
        holder.tv_ok.setOnClickListener {
            if (parent.tag == null) {
                // The status is read before the request, so the branch matches the label shown at
                // click time.
                val statu = item.statu
                if (TextUtils.isEmpty(item.saveStata)) {
                    item.saveStata = item.statu
                }
                val dialog = LoadDialog(holder.tv_ok.context)
                dialog.show()
                // Status 7 cancels, 6 or 8 follows, and any other status sends no request and
                // closes the dialog.
                if ("7" == statu) {
                    // 取消关注
                    NetWorkManager.instance.httpService.cancelFocusOtherUser(PublicUtil.loginInfo?.user_id!!, item.user_id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<String>() {
                        override fun onFail(data: String?, code: Int, errorMsg: String) {
                            dialog.dismiss()
                        }

                        override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                            dialog.dismiss()

                            // The new status comes from saveStata, not from the current status: an
                            // item first bound as 7 drops to 8, and one first bound as 8 or 6
                            // drops to 6.
                            if (item.saveStata == "8" || item.saveStata == "6") {
                                item.statu = "6"
                            } else if (item.saveStata == "7") {
                                item.statu = "8"
                            }
                            notity()
                            EventBus.getDefault().post(MessageEvent("4", item.user_id))
                        }
                    })
                } else if ("8" == statu || "6" == statu) {
                    // 关注
                    NetWorkManager.instance.httpService.focusOtherUser(PublicUtil.loginInfo?.user_id, item.user_id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<String>() {
                        override fun onFail(data: String?, code: Int, errorMsg: String) {
                            dialog.dismiss()
                        }

                        override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                            dialog.dismiss()

                            // Following ends at 7 for an 8, 7 or 6 origin; for example, first
                            // bound as 8, followed (7), cancelled (6), then followed again gives 7
                            // again.
                            if (item.saveStata == "8") {
                                item.statu = "7"
                            } else if (item.saveStata == "7" || item.saveStata == "6") {
                                item.statu = "7"
                            }
                            notity()
                            EventBus.getDefault().post(MessageEvent("3", item.user_id))
                        }
                    })
                } else dialog.dismiss()
            } else {
                // A tagged parent goes through follow1, which uses the tagged status scheme that
                // includes 9.
                follow1(it.context, item, item.user_id!!)
            }
        }

        holder.iv_pic.setOnClickListener {
            // Tapping the avatar opens PrivateActivity with the row's user_id under the key
            // userId.
            val intent = Intent(it.context, PrivateActivity::class.java)
            intent.putExtra("userId", item.user_id)
            it.context.startActivity(intent)
        }
    }

    /**
     * Looks up the four views once per holder so binding does not repeat findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_pic: ImageView = itemView.findViewById(R.id.iv_pic)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val tv_ok: TextView = itemView.findViewById(R.id.tv_ok)
    }

    /**
     * Handles the button for a tagged parent: statuses 7 and 9 cancel and always land on 6, while
     * 6 and 8 follow and land on a status chosen from saveStata.
     */
    private fun follow1(context: Context, item: NewsFollowInfo, bUerId: String) {
        if (TextUtils.isEmpty(item.saveStata)) {
            item.saveStata = item.statu
        }
        val dialog = LoadDialog(context)
        dialog.show()

        if (item.statu == "7" || item.statu == "9") {
            // 取消关注
            NetWorkManager.instance.httpService.cancelFocusOtherUser(PublicUtil.loginInfo?.user_id!!, bUerId).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<String>() {
                        override fun onFail(data: String?, code: Int, errorMsg: String) {
                            dialog.dismiss()
                        }

                        override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                            item.statu = "6"
                            notity()
                            dialog.dismiss()
                            EventBus.getDefault().post(MessageEvent("9", bUerId))
                        }
                    })
        } else if (item.statu == "6" || item.statu == "8") {
            // 关注
            NetWorkManager.instance.httpService.focusOtherUser(PublicUtil.loginInfo?.user_id!!, bUerId).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<String>() {
                        override fun onFail(data: String?, code: Int, errorMsg: String) {
                            dialog.dismiss()
                        }

                        override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                            // Worked cases: an item first bound as 6 becomes 9 after following,
                            // and one first bound as 8 becomes 7; a 9 origin that was cancelled to
                            // 6 returns to 9, and any other origin gives 7.
                            if (item.saveStata.equals("6")) {
                                item.statu = "9"  //  已关注
                            } else if (item.saveStata.equals("8")) {
                                item.statu = "7"  // 相互关注
                            } else if (item.saveStata.equals("9")) {
                                item.statu = "9"
                            } else {
                                item.statu = "7"
                            }

                            dialog.dismiss()
                            notity()
                            EventBus.getDefault().post(MessageEvent("8", bUerId))
                        }
                    })
        }
    }

    /**
     * Refreshes every row, not only the clicked one, through the adapter of the captured parent;
     * the cast requires that parent to be a RecyclerView.
     */
    private fun notity() {
        (this.parent as RecyclerView).adapter?.notifyDataSetChanged()
    }
}
