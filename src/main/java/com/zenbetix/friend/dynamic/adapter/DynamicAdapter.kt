/*
 * Binds one feed post (HomeInfo) into a list row: the like icon and count, an image grid sized by
 * picture count, the comment count and time, the author, and a delete menu. onBindViewHolder
 * stores the item as a tag on the row, so the listeners that ViewHolder sets up once can find
 * whichever post is bound at click time. A like tap goes through link, which calls addLike or
 * cancelAddLike. linkEnable is cleared before the request and set again in each callback, so taps
 * are ignored while a request is pending. A delete removes the post from the adapter's list and
 * broadcasts "public_dynamic".
 */
package com.zenbetix.friend.dynamic.adapter

import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.LoginActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.AddLink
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

class DynamicAdapter : ItemViewBinder<HomeInfo, DynamicAdapter.ViewHolder>() {
    var isMore = true
    var isTopic = true


    override fun onBindViewHolder(holder: ViewHolder, item: HomeInfo) {
        // Holders are recycled, so the tag is overwritten on every bind, and the init listeners
        // always read the current post.
        holder.itemView.setTag(R.id.homeInfo,item)

        val loginInfo = PublicUtil.getLoginInfo()

        holder.itemView.run {
            // Converts 17dp to pixels for the like icon bounds. For example, at density 2.0 this
            // gives 34 px; toInt truncates any fraction.
            val iconSize = resources.displayMetrics.run {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,17f, this)
            }.toInt()
            when{
                loginInfo != null -> {
                    when{
                        // An empty or null isLike means the viewer has not liked this post, so the
                        // plain icon is shown.
                        TextUtils.isEmpty(item.isLike) -> {
                            val drawable = holder.tv_link.resources.getDrawable(R.mipmap.icon_zan)
                            drawable.setBounds(0,0,iconSize,iconSize)
                            holder.tv_link.setCompoundDrawables(drawable,null,null,null)
                        }
                        else -> {
                            // The post counts as liked when isLike contains content_id. For
                            // example, isLike "12" and content_id "12" gives the checked icon.
                            // This matches link, which sets isLike to content_id after a
                            // successful like.
                            if (item.content_id?.let { item.isLike?.contains(it) }!!){
                                val drawable = holder.tv_link.resources.getDrawable(R.mipmap.icon_zan_check)
                                drawable.setBounds(0,0,iconSize,iconSize)
                                holder.tv_link.setCompoundDrawables(drawable,null,null,null)
                            }else{
                                val drawable = holder.tv_link.resources.getDrawable(R.mipmap.icon_zan)
                                drawable.setBounds(0,0,iconSize,iconSize)
                                holder.tv_link.setCompoundDrawables(drawable,null,null,null)
                            }
                        }
                    }


                }
                else -> {
                    // Logged-out viewers always see the unliked icon, whatever isLike holds.
                    val drawable = holder.tv_link.resources.getDrawable(R.mipmap.icon_zan)
                    drawable.setBounds(0,0,iconSize,iconSize)
                    holder.tv_link.setCompoundDrawables(drawable,null,null,null)
                }
            }


        }
            // When logged out, the tap opens the login screen. A false linkEnable means a like
            // request is still pending, so the tap is dropped. Otherwise linkEnable is cleared
            // until the link callback sets it again.
            holder.tv_link.setOnClickListener {
                when{
                    PublicUtil.getLoginInfo() == null ->{
                        val intent = Intent(it.context, LoginActivity::class.java)
                        it.context.startActivity(intent)
                        return@setOnClickListener
                    }
                    !item.linkEnable->return@setOnClickListener
                }
                link(item)
                item.linkEnable = false
            }

        holder.recyclerView.run {
            for (index in 0 until itemDecorationCount) {
                removeItemDecorationAt(index)
            }
        }




        // One image gives one column and four images give a 2x2 grid. Any other count uses three
        // columns; for example, 5 images give 3 columns and 2 rows.
        val spanCount = when(item.picture_2.size) {
            1 -> 1
            4 -> 2
            else -> 3
        }
        item.picture_2.let {
            // A post with no pictures hides the grid entirely.
            if (it.size==0){
                holder.recyclerView.visibility = View.GONE
            }else{
                holder.recyclerView.visibility = View.VISIBLE
            }
        }



        holder.recyclerView.run {
            addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.dynamic_grid_buttom),spanCount))
            layoutManager = GridLayoutManager(context,spanCount)


            // The isMore field decides, for every row bound by this binder, whether the more
            // (delete) icon is shown.
            if (isMore)holder.iv_more.visibility = View.VISIBLE
            else holder.iv_more.visibility = View.GONE
            // Gives one cell width of a three-column layout. For example, a 1080 px screen with a
            // 60 px gap gives 340 px, so a 2x2 grid is 680 px wide and its cells stay the same
            // size as in the three-column case.
            val size = (resources.displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.dynamic_grid_jianju)) / 3

            val layout_width = when(spanCount){
                2->size*2
                else->ViewGroup.LayoutParams.MATCH_PARENT
            }
            holder.recyclerView.layoutParams.width = layout_width
        }
        item.picture_2.let {
            holder.recyclerView.adapter = ImageAdapter(it)
        }

        holder.tv_content.text = item.content

        // An empty count is written back to the item as "0", so the change persists beyond this
        // bind.
        if (TextUtils.isEmpty(item.comment_num)){
            item.comment_num = "0"
        }
        holder.tv_comment_count.text = item.comment_num

        // public_time is parsed as a Long and passed to TimeHelp.format. A null time leaves the
        // text null.
        holder.tv_time.text = item.public_time?.let { TimeHelp.format(it.toLong()) }


        // like_num is defaulted to "0" so that link can do integer arithmetic on it.
        if (TextUtils.isEmpty(item.like_num)){
            item.like_num = "0"
        }
        holder.tv_link.text = item.like_num

        // On the viewer's own posts, the name and avatar come from the login info rather than from
        // the post's stored copy. A null avatar becomes "" so that the !! below can pass.
        if (loginInfo!=null && loginInfo.user_id == item.user_id){
            holder.tv_userName.text = loginInfo.user_name
            if (TextUtils.isEmpty(loginInfo.user_img))loginInfo.user_img = ""
            ImageUtil.setImageUser(holder.iv_pic!!, loginInfo.user_img!!)
        }else{
            holder.tv_userName.text = item.user_name
            if (TextUtils.isEmpty(item.user_img))item.user_img = ""
            ImageUtil.setImageUser(holder.iv_pic!!, item.user_img!!)
        }

        // Only once content_id is present does a delete send delMYContentOrDT; the popup is
        // dismissed straight after the request starts, without waiting for the result.
        holder.iv_more?.setOnClickListener { v ->
            val popu = DeletePopu(v.context)
            popu.showAsDropDown(v)
            popu.setOnDeleteListener(object : DeletePopu.OnDeleteListener{
                override fun delete() {
                    item.content_id?.let {
                        NetWorkManager.getInstance().httpService.delMYContentOrDT(it)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : BaseObserver<String>(){
                                    override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                                        (adapter.items as ArrayList<Any>).remove(item)
                                        adapter?.notifyDataSetChanged()
                                        // The broadcast lets receivers registered for
                                        // "public_dynamic" react to the deletion.
                                        val intent = Intent("public_dynamic")
                                        v.context.sendBroadcast(intent)
                                    }

                                    // A failed delete is ignored, and the post stays in the list.
                                    override fun onFail(data: String?, code: Int, errorMsg: String) {

                                    }
                                })
                    }
                    popu.dismiss()
                }
            })
        }
    }
    /**
     * An empty isLike sends addLike, and any other value sends cancelAddLike. When logged out,
     * nothing is sent and linkEnable stays false, although the tap handler sends logged-out users
     * to login before this is reached.
     */
    fun link(homeInfo: HomeInfo){
        val loginInfo = PublicUtil.getLoginInfo()
        if (loginInfo!=null){
            when {
                TextUtils.isEmpty(homeInfo.isLike) -> {
                    NetWorkManager.getInstance().httpService.addLike(homeInfo.content_id!!, loginInfo.user_id!!).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object :BaseObserver<AddLink>(){
                                override fun onSuccess(commonInfo: CommonInfo<AddLink>, data: AddLink?) {
                                    // The count is raised by one, for example "3" becomes "4", and
                                    // isLike is set to content_id so that the next bind shows the
                                    // checked icon.
                                    homeInfo.like_num = (homeInfo.like_num?.toInt()?.plus(1)).toString()
                                    homeInfo.isLike = homeInfo.content_id
                                    homeInfo.linkEnable = true
                                    adapter.notifyDataSetChanged()
                                }

                                // On failure, only the tap is re-enabled; the count and icon keep
                                // their old values.
                                override fun onFail(data: AddLink?, code: Int, errorMsg: String) {
                                    homeInfo.linkEnable = true
                                }
                            })
                }
                else -> {
                    NetWorkManager.getInstance().httpService.cancelAddLike(homeInfo.content_id!!, loginInfo.user_id!!).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object :BaseObserver<AddLink>(){
                                override fun onSuccess(commonInfo: CommonInfo<AddLink>, data: AddLink?) {
                                    // The count is lowered by one, and isLike is cleared so that
                                    // the next tap sends addLike again.
                                    homeInfo.like_num = (homeInfo.like_num?.toInt()?.minus(1)).toString()
                                    homeInfo.isLike = ""
                                    homeInfo.linkEnable = true
                                    adapter.notifyDataSetChanged()
                                }

                                override fun onFail(data: AddLink?, code: Int, errorMsg: String) {
                                    homeInfo.linkEnable = true
                                }
                            })
                }
            }
        }
    }

    /**
     * The listeners are attached once per holder and read the bound post from the row tag at click
     * time.
     */
    inner class ViewHolder(view:View) : RecyclerView.ViewHolder(view){
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)
        val iv_more = view.findViewById<ImageView>(R.id.iv_more)
        val tv_link = view.findViewById<TextView>(R.id.tv_link)
        val tv_content = itemView.findViewById<TextView>(R.id.tv_content)
        val tv_comment_count = itemView.findViewById<TextView>(R.id.tv_comment_count)
        val tv_time = itemView.findViewById<TextView>(R.id.tv_time)
        val iv_pic = itemView.findViewById<ImageView>(R.id.iv_pic)
        val tv_userName = itemView.findViewById<TextView>(R.id.tv_userName)

        init {
            // Opens PrivateActivity with the author's user_id under "userId". Logged-out users are
            // sent to login instead.
            iv_pic?.setOnClickListener {
                if (PublicUtil.getLoginInfo() == null){
                    val intent = Intent(it.context, LoginActivity::class.java)
                    it.context.startActivity(intent)
                    return@setOnClickListener
                }
                val homeInfo = itemView.getTag(R.id.homeInfo) as HomeInfo
                val intent = Intent(it.context, PrivateActivity::class.java)
                intent.putExtra("userId", homeInfo.user_id)
                it.context.startActivity(intent)
            }


            // Opens HomeDetailActivity with the whole post under "homeInfo". This requires
            // HomeInfo to be storable as an Intent extra.
            itemView.setOnClickListener {
                if (PublicUtil.getLoginInfo() == null){
                    val intent = Intent(it.context, LoginActivity::class.java)
                    it.context.startActivity(intent)
                    return@setOnClickListener
                }
                val intent = Intent(it.context, HomeDetailActivity::class.java)
                val tag = it.getTag(R.id.homeInfo) as HomeInfo
                intent.putExtra("homeInfo",tag)
                it.context.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // The view is inflated from the parent's context, and the supplied inflater is not used.
        // attachToRoot is false because RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_dynamic_item, parent, false) //最外层布局
        return ViewHolder(view)
    }

    /**
     * Adds a top gap to each cell except those in the first row, and adds no side offsets. For
     * example, with 3 columns, positions 0 to 2 get no gap and position 3 onward gets the space.
     */
    inner class SpaceItemDecoration(private val space:Int,val mSpanCount:Int): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildLayoutPosition(view)>=mSpanCount){
                outRect.top = space
            }
        }
    }
}
