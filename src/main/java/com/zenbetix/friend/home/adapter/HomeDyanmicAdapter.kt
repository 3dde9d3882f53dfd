/*
 * Binds each HomeInfo post into a feed row with an image grid, text, comment count, distance, time
 * and author avatar. It also shows a delete menu when isMe is set. onBindViewHolder stores the
 * item on the row view under R.id.homeInfo. The click listeners, set once in ViewHolder's init,
 * read it back to open the author's profile or the detail screen, and send logged-out users to
 * LoginActivity instead. The grid's column count and width come from the picture count and the
 * screen width. Deleting calls the network service, removes the item from the adapter's list,
 * refreshes it and broadcasts "public_dynamic".
 */
package com.zenbetix.friend.home.adapter

import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenbetix.friend.LoginActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.home.HomeDetailActivity
import com.zenbetix.friend.me.PrivateActivity
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.util.TimeHelp
import com.zenbetix.friend.window.DeletePopu
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.drakeet.multitype.ItemViewBinder
import java.text.DecimalFormat

class HomeDyanmicAdapter : ItemViewBinder<HomeInfo, HomeDyanmicAdapter.ViewHolder>() {

    /**
     * When true, every bound row shows iv_more, the only entry point to the delete popup.
     */
    var isMe = false

    override fun onBindViewHolder(holder: ViewHolder, item: HomeInfo) {
        var loginInfo = PublicUtil.getLoginInfo()
        //存取绑定的数据
        holder.itemView.setTag(R.id.homeInfo,item)
        //移除ItemDecoration
        for (i in 0 until holder.recyclerView!!.itemDecorationCount) {
            //移除指定的ItemDecoration
            holder.recyclerView?.removeItemDecorationAt(i)
        }
        //设置 spanCount
        var spanCount: Int = 1
        // Column count comes from the picture count: 1 picture gives 1 column, 4 gives a 2x2 grid,
        // and any other count (0, 2, 3, 5 or more) gives 3 columns.
        var length = item.picture_2.size
        when (length) {
            1 -> spanCount = 1
            4 -> spanCount = 2
            else -> spanCount = 3
        }
        val metrics = holder.recyclerView!!.resources.displayMetrics
        val width = metrics.widthPixels
        val jianju = holder.recyclerView!!.resources.getDimensionPixelSize(R.dimen.dynamic_grid_jianju)
        // One grid column is a third of the screen width after spacing. For example, a 1080px
        // screen with a 30px dimen gives 350px per column, so the 2-column case is 700px wide.
        var gridWidth = (width - jianju) / 3
        var recyclerWidth = -1
        when (spanCount) {
            // Three columns fill the whole row.
            3 -> recyclerWidth = FrameLayout.LayoutParams.MATCH_PARENT
            2 -> recyclerWidth = gridWidth * 2
            // A single picture keeps its own width.
            1 -> recyclerWidth = FrameLayout.LayoutParams.WRAP_CONTENT
        }
        // Rows are recycled, so VISIBLE must be restored here, or a row once bound to a post with
        // no pictures would keep the grid hidden.
        if (length == 0) {
            holder.recyclerView!!.visibility = View.GONE
        } else {
            holder.recyclerView!!.visibility = View.VISIBLE
        }
        //itemDecoration
        holder.recyclerView?.let { recyclerview ->
            recyclerview.resources?.let {
                val spacePixels = it.getDimensionPixelSize(R.dimen.dynamic_grid_buttom)
                // Rebuilt on every bind because spanCount differs from row to row.
                val spaceItemDecoration = SpaceItemDecoration(spacePixels, spanCount)
                holder.recyclerView?.addItemDecoration(spaceItemDecoration)
            }
        }
        //设置数据
        val pictures = item.picture_2
        // A fresh layout manager and image adapter are created on each bind, so the grid never
        // keeps the previous row's pictures or column count.
        holder.recyclerView!!.layoutManager = GridLayoutManager(holder.recyclerView!!.context, spanCount)
        holder.recyclerView!!.layoutParams.width = recyclerWidth
        holder.recyclerView?.adapter = HomeImageAdapter(pictures)
        if(isMe){
            holder?.iv_more?.visibility = View.VISIBLE
        }else{
            holder?.iv_more?.visibility = View.GONE
        }
        holder.tv_content.text = item.content
        //评论数量
        if (TextUtils.isEmpty(item.comment_num)) {
            // Writes the default back into the bound item, so later readers of this HomeInfo also
            // see "0".
            item.comment_num = "0"
        }
        holder.tv_comment_count.text = item.comment_num
        //距离
        if (TextUtils.isEmpty(item.distance)) {
            item.distance = "0"
        }
        val distance = item.distance?.toDouble()
        // Always two decimals: 1.5 shows as "1.50km" and an empty distance shows as "0.00km".
        val df = DecimalFormat("0.00")//格式化小数
        holder.tv_distance?.setText(df.format(distance) + "km")
        // public_time is parsed to a long and formatted by TimeHelp; a null time leaves the text
        // null.
        holder.tv_time.text = item.public_time?.toLong()?.let { TimeHelp.format(it) }
        //用户信息
        if (loginInfo != null && loginInfo.user_id.equals(item.user_id)) {
            holder.tv_userName.text = loginInfo.user_name
            if (loginInfo.user_img == null) {
                loginInfo.user_img = ""
            }
            ImageUtil.setImageUser(holder.iv_pic!!, loginInfo.user_img!!)
        } else {
            holder.tv_userName.text = item.user_name
            if (item.user_img == null) {
                item.user_img = ""
            }
            ImageUtil.setImageUser(holder.iv_pic!!, item.user_img!!)
        }
        // Set on every bind so the listener captures the item bound right now, not an earlier one
        // from this recycled row.
        holder?.iv_more?.setOnClickListener { v ->
            //显示popuwindow
            val popu = DeletePopu(v.context)
            popu.showAsDropDown(v)
            popu.setOnDeleteListener(object : DeletePopu.OnDeleteListener {
                override fun delete() {
                    // No request is made without a content_id. The popup is dismissed at once
                    // either way, before any response arrives.
                    item.content_id?.let {
                        NetWorkManager.getInstance().getHttpService().delMYContentOrDT(it).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : BaseObserver<String>() {
                                    // Removes this item from the adapter's backing list, redraws
                                    // the whole list, then broadcasts "public_dynamic" so
                                    // receivers of that action can react.
                                    override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                                        (adapter.items as ArrayList<Any>).remove(item)
                                        adapter?.notifyDataSetChanged()
                                        val intent = Intent("public_dynamic")
                                        v.context.sendBroadcast(intent)
                                    }

                                    // A failed delete does nothing, so the post stays in the list.
                                    override fun onFail(data: String?, code: Int, errorMsg: String) {

                                    }

                                })
                    }
                    popu.dismiss()
                }
            })

        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val root = LayoutInflater.from(parent.context).inflate(R.layout.adapter_home_dynamic, parent, false)
        return ViewHolder(root)
    }


    /**
     * Views are looked up once. Because the holder is reused, its listeners fetch the current item
     * from the tag instead of capturing it.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var recyclerView: RecyclerView? = null
        var iv_pic: ImageView? = null
        var iv_more: ImageView? = null
        var tv_userName: TextView
        var tv_content: TextView
        var tv_comment_count: TextView
        var tv_time: TextView
        var tv_distance: TextView

        init {
            recyclerView = itemView.findViewById(R.id.recyclerview)
            iv_pic = itemView.findViewById(R.id.iv_pic)
            iv_more = itemView.findViewById(R.id.iv_more)
            tv_userName = itemView.findViewById(R.id.tv_userName)
            tv_content = itemView.findViewById(R.id.tv_content)
            tv_comment_count = itemView.findViewById(R.id.tv_comment_count)
            tv_time = itemView.findViewById(R.id.tv_time)
            tv_distance = itemView.findViewById(R.id.tv_distance)
            //点击头像
            iv_pic?.setOnClickListener { v ->
                if(PublicUtil.getLoginInfo() == null){
                    v.context.startActivity(Intent(v.context,LoginActivity::class.java))
                    return@setOnClickListener
                }
                if (PublicUtil.getLoginInfo() != null) {
                    // Reads the tag set in onBindViewHolder, so it is the post this row currently
                    // shows.
                    val item = itemView.getTag(R.id.homeInfo) as HomeInfo
                    val intent = Intent(v.context, PrivateActivity::class.java)
                    intent.putExtra("userId", item.user_id)
                    v.context.startActivity(intent)
                }
            }
            itemView.setOnClickListener { v ->
                if(PublicUtil.getLoginInfo() == null){
                    v.context.startActivity(Intent(v.context,LoginActivity::class.java))
                    return@setOnClickListener
                }
                val intent = Intent(v.context, HomeDetailActivity::class.java)
                // The whole HomeInfo is passed to the detail screen as an extra.
                val info = v.getTag(R.id.homeInfo) as HomeInfo
                intent.putExtra("homeInfo", info)
                v.context.startActivity(intent)
            }
        }
    }

    /**
     * Adds a top gap of space to every cell whose position is at least mSpanCount, which is every
     * row but the first. For example, with 3 columns, positions 3 to 8 get the offset and 0 to 2
     * do not.
     */
    inner class SpaceItemDecoration(private val space: Int, //设置spanCount
                                    val mSpanCount: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildLayoutPosition(view) >= mSpanCount) {//不是首行
                outRect.top = space
            }
        }
    }
}
