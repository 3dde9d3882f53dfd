/*
 * Shows a user profile page: the signed-in user's own, or another user's when the "isOther"
 * argument is true. onCreateView wires views in init, fills the pager in initViewPager, then
 * builds matching tab titles in setTab, and both later steps read the views that init looks up.
 * Profile fields come only through initData. For the own page, onResume loads them from the stored
 * "loginInfo" JSON. For another user's page, this fragment never calls initData itself, so
 * otherLoginInfo stays null and the chat and menu actions do nothing until initData has run. jubao
 * sends a report about the shown user and closes the host activity on success.
 */
package com.zenbetix.friend.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.hyphenate.easeim.section.chat.activity.ChatActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseFragment
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.dynamic.DynamicFragment
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.home.HomeDynamicFragment
import com.zenbetix.friend.home.PublicDynamicActivity
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.CircleImageView
import com.zenbetix.friend.view.HeightTextView
import com.zenbetix.friend.view.StickyNavLayout
import com.zenbetix.friend.window.LaheiPopu
import com.zenbetix.friend.window.LoadDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

import okhttp3.MediaType
import okhttp3.MultipartBody

class MeFragment : BaseFragment() {


    /**
     * Avatar view, looked up in init and given a placeholder there; initData loads the real image
     * into the same view id.
     */
    private var iv_pic: CircleImageView? = null
    private var sny_layout: StickyNavLayout? = null
    private var iv_title: ImageView? = null
    private var vp_tab: ViewPager? = null//viewpager
    private var indiator: MagicIndicator? = null

    /**
     * Read once from the arguments in onCreateView. It stays false when there are no arguments,
     * which gives the own-profile layout.
     */
    private var isOther = false
    /**
     * Set only by initData, and only when isOther is true. Every click handler that acts on the
     * other user returns early while it is null.
     */
    private var otherLoginInfo: LoginInfo? = null

    /**
     * Assigned in init, so initData must not run before onCreateView or this throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tv_signature: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val bundle = arguments
        if (bundle != null) {
            isOther = bundle.getBoolean("isOther", false)

        }

        // Inflated without a parent, so the root's layout attributes are not resolved against the
        // container.
        val view = inflater.inflate(R.layout.fragment_me, null)
        // init must run first, because initViewPager and setTab use the vp_tab and indiator
        // references it assigns.
        init(view, isOther)
        initViewPager(isOther)
        setTab(isOther)

        return view
    }

    /**
     * Reloads the own profile on every resume, so changes saved to "loginInfo" while the screen
     * was away show when it returns. Another user's page is left as it is.
     */
    override fun onResume() {
        super.onResume()
        if (!isOther) {
            val loginInfoStr = PublicUtil.getString("loginInfo")
            val loginInfo = Gson().fromJson(loginInfoStr, LoginInfo::class.java)
            initData(loginInfo)
        }
    }

    private fun init(view: View, isOther: Boolean) {

        vp_tab = view.findViewById(R.id.id_stickynavlayout_viewpager)
        indiator = view.findViewById(R.id.id_stickynavlayout_indicator)
        sny_layout = view.findViewById(R.id.sny_layout)
        iv_pic = view.findViewById(R.id.iv_pic)
        tv_signature = view.findViewById(R.id.tv_signature)

        val tv_private_chat = view.findViewById<TextView>(R.id.tv_private_chat)
        val iv_back = view.findViewById<ImageView>(R.id.iv_back)


        // The tab bar sticks below the status bar plus a 45dp title bar. For example, a 24px
        // status bar at density 2 gives 24 + 90 = 114px.
        sny_layout?.setTabpaddingTop(
            (PublicUtil.getStatusBarHeight(activity) + TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                45f,
                resources.displayMetrics
            )).toInt()
        )

        // A placeholder shown until initData loads the user's image.
        iv_pic?.setImageDrawable(resources.getDrawable(R.mipmap.ic_launcher))

        iv_title = view.findViewById(R.id.iv_title)

        val tv_title = view.findViewById<TextView>(R.id.tv_title)
        // The title bar fades in as the header scrolls away. Both title views take the scroll
        // fraction as their alpha, so 0 is transparent and 1 is opaque.
        sny_layout?.setOnStickStateChangeListener(object :
            StickyNavLayout.onStickStateChangeListener {
            override fun isStick(stick: Boolean) {
            }

            override fun scrollPercent(percent: Float) {
                iv_title?.alpha = percent
                tv_title.alpha = percent
            }
        })
        // Gives the title image the same height as the sticky tab offset above, so it covers the
        // status bar and the title bar exactly.
        val layoutParams = iv_title?.getLayoutParams()
        if (layoutParams != null) {
            val statusBarHeight = PublicUtil.getStatusBarHeight(activity)
            layoutParams.height =
                (statusBarHeight + TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    45f,
                    resources.displayMetrics
                )).toInt()
        }
        iv_title?.requestLayout()


        val iv_set = view.findViewById<ImageView>(R.id.iv_set)
        // On the own page this button opens settings. On another user's page it opens a drop-down
        // whose two actions both need otherLoginInfo.
        iv_set.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isOther) {
                    val set = Intent(activity, SetActivity::class.java)
                    startActivity(set)
                } else {
                    val popu = LaheiPopu(requireActivity(), 1)
                    popu.showAsDropDown(iv_set)
                    // delete opens PublicDynamicActivity with pagerType 2 and the shown user's id.
                    // lahei passes that id to jubao.
                    popu.setOnDeleteListener(object : LaheiPopu.OnDeleteListener {
                        override fun delete() {
                            if (otherLoginInfo == null) {
                                return
                            }
                            val intent =
                                Intent(requireActivity(), PublicDynamicActivity::class.java)
                            intent.putExtra("pagerType", 2)
                            intent.putExtra(
                                "b_user_id",
                                otherLoginInfo?.user_id
                            )
                            startActivity(intent)
                            popu.dismiss()
                        }

                        override fun lahei() {
                            jubao(otherLoginInfo?.user_id)
                            popu.dismiss()
                        }
                    })
                }
            }
        })

        // These are the starting visibilities. initData can later hide the more and chat buttons
        // again when an "other" page turns out to be the viewer's own.
        if (!isOther) {
            iv_set.visibility = View.VISIBLE
            iv_back.visibility = View.GONE
            tv_private_chat.visibility = View.GONE
            iv_set.setImageResource(R.mipmap.icon_popularize_set)
        } else {
            iv_set.setImageResource(R.mipmap.icon_more)
            iv_back.visibility = View.VISIBLE
            tv_private_chat.visibility = View.VISIBLE
        }

        iv_back.setOnClickListener {
            getActivity()?.finish()
        }

        tv_private_chat.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(otherLoginInfo == null){
                    return
                }
                // Opens a chat with the shown user, passing their chat user name, display name,
                // image and id.
                ChatActivity.actionStart(activity,otherLoginInfo?.hx_userName,1,otherLoginInfo?.user_name,
                    otherLoginInfo?.user_img,otherLoginInfo?.user_id)
            }
        })

        iv_pic?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only one's own avatar opens the profile editor; another user's opens nothing.
                if (isOther && otherLoginInfo?.user_id != PublicUtil.getLoginInfo()?.user_id) return
                // Reached on the own page, or when the shown id equals the stored one. Before
                // otherLoginInfo is set, its id is null, so a tap passes only if the stored login
                // has no id either.
                val context = v.context
                val intent = Intent(context, EditActivity::class.java)
                v.context.startActivity(intent)
            }
        })

    }

    /**
     * Reports the given user. A null or empty id returns before any dialog or request is made.
     */
    fun jubao(b_user_id: String?) {
        if (TextUtils.isEmpty(b_user_id)) {
            return
        }
        val loadDialog = LoadDialog(activity)
        loadDialog.show()
        val builder = MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
        val loginInfo = PublicUtil.getLoginInfo()
        // Falls back to an empty reporter id when no login with a non-empty user_id is stored, so
        // the form part is never null.
        var userId = ""
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.user_id)) {
            userId = loginInfo.user_id!!
        }
        builder.addFormDataPart("user_id", userId)
        builder.addFormDataPart("action", "0")
        builder.addFormDataPart("b_user_id", b_user_id)


        val service = NetWorkManager.Companion.getInstance().getHttpService()
        val body = builder.build()
        //获取到Observable对象
        service.reportUser(body)
            .subscribeOn(Schedulers.io())          //网络请求在子线程
            .observeOn(AndroidSchedulers.mainThread())        //最终在主线程
            .subscribe(object : BaseObserver<String>() {
                // On failure the dialog is closed and the screen stays open.
                override fun onFail(data: String?, code: Int, errorMsg: String) {
                    loadDialog.dismiss()
                }

                override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                    loadDialog.dismiss()
                    // On success it sends the "public_dynamic" broadcast so any registered
                    // receiver can react, then finishes the host activity.
                    val intent = Intent("public_dynamic")
                    context?.sendBroadcast(intent)
                    activity?.finish()
                }

            })

    }


    /**
     * Fills the header views, looked up in the fragment's current root view, from loginInfo. Empty
     * name or city values leave the previous text unchanged.
     */
    fun initData(loginInfo: LoginInfo) {
        if (isOther) {
            otherLoginInfo = loginInfo
        }
        val tv_name = view?.findViewById<TextView>(R.id.tv_name)
        val tv_private_chat = view?.findViewById<TextView>(R.id.tv_private_chat)
        val iv_set = view?.findViewById<ImageView>(R.id.iv_set)

        if (!TextUtils.isEmpty(loginInfo.user_name) && tv_name != null) {
            tv_name.setText(loginInfo.user_name)
        }
        val tv_city = view?.findViewById<TextView>(R.id.tv_city)
        if (!TextUtils.isEmpty(loginInfo.city) && tv_city != null) {
            tv_city.setText(loginInfo.city)
        }
        val iv_sex = view?.findViewById<ImageView>(R.id.iv_sex)
        if (TextUtils.isEmpty(loginInfo.gender)) {
            iv_sex?.setVisibility(View.GONE)
        } else {
            // A gender of "1" shows icon_nv. Any other non-empty value shows icon_nan, and an
            // empty value hides the icon.
            if (loginInfo.gender == "1") {
                iv_sex?.setVisibility(View.VISIBLE)
                iv_sex?.setImageResource(R.mipmap.icon_nv)
            } else {
                iv_sex?.setVisibility(View.VISIBLE)
                iv_sex?.setImageResource(R.mipmap.icon_nan)
            }
        }
        val iv_pic = view?.findViewById<ImageView>(R.id.iv_pic)
        // A null image is stored back as an empty string, so ImageUtil always receives a non-null
        // value.
        if (loginInfo.user_img == null) {
            loginInfo.user_img = ""
        }
        ImageUtil.setImageUser(iv_pic!!, loginInfo.user_img!!)
        val tv_title = view?.findViewById<TextView>(R.id.tv_title)
        tv_title?.setText(loginInfo.user_name)

        // Without a signature, the signature line is hidden and the avatar gets a 20dp bottom
        // margin. With one, the margin is 0 and the text fills that space. Both branches assume
        // the avatar's parent is a FrameLayout.
        if (TextUtils.isEmpty(loginInfo.signature)) {
            tv_signature.visibility = View.GONE
            val lp = iv_pic.layoutParams as FrameLayout.LayoutParams
            lp.bottomMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                resources.displayMetrics
            ).toInt()
        } else {
            tv_signature.visibility = View.VISIBLE
            tv_signature.text = loginInfo.signature
            val lp = iv_pic.layoutParams as FrameLayout.LayoutParams
            lp.bottomMargin = 0
        }
        // Needed so the changed bottom margin takes effect.
        view?.requestLayout()

        var userId: String? = null
        val storedLoginInfo = PublicUtil.getLoginInfo()
        if (storedLoginInfo != null) {
            userId = storedLoginInfo.user_id
        }
        // On an "other" page, the more and chat buttons are shown only when its id differs from
        // the stored login id.
        if (isOther) {
            //自己的主页隐藏更多和私聊按钮，其他人的主页显示
            if (userId!! == loginInfo.user_id) {
                iv_set?.visibility = View.GONE
                tv_private_chat?.visibility = View.GONE
            } else {
                iv_set?.visibility = View.VISIBLE
                tv_private_chat?.visibility = View.VISIBLE
            }
        }

    }


    /**
     * 初始化viewpager
     */
    private fun initViewPager(isOther: Boolean) {
        // The own page gets two pages, HomeDynamicFragment then DynamicFragment. Another user's
        // page gets only DynamicFragment. This order must match the titles built in setTab.
        val fragments: MutableList<Fragment> = ArrayList()
        if (!isOther) {
            val homeFragment = HomeDynamicFragment()
            val bundle = Bundle()
            bundle.putBoolean("isMe", true)
            homeFragment.arguments = bundle
            fragments.add(homeFragment)
        }

        val dynamicFragment = DynamicFragment()
        val bundle = Bundle()
        bundle.putBoolean("isShowTitle", false)
        if (!isOther) {
            bundle.putBoolean("isMe", true)
        } else {
            // Forwards this fragment's "userId" argument, which is an empty string when absent, so
            // DynamicFragment can load that user's posts.
            bundle.putString("userId", getArguments()?.getString("userId", ""))
        }
        dynamicFragment.arguments = bundle
        fragments.add(dynamicFragment)

        // Only the visible page reaches the resumed state.
        vp_tab?.setAdapter(DynamicAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments))

    }

    /**
     * Serves pages from the fixed list. FragmentPagerAdapter keeps each created page in the child
     * FragmentManager and calls getItem only for positions it has not yet added.
     */
    inner class DynamicAdapter(fm: FragmentManager, behavior: Int, val fragments: List<Fragment>) :
        FragmentPagerAdapter(
            fm, behavior
        ) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    /**
     * 设置tab
     */
    private fun setTab(isOther: Boolean) {
        // Builds one title per page: two for the own profile and one for another user. The title
        // list must be the same size as the pager's fragment list, or the indexes go out of step.
        val commonNavigator = CommonNavigator(activity)
        var list:MutableList<String> = ArrayList()
        if (!isOther) {
            list.add("结伴")
            list.add("动态")
        }else{
            list.add("TA的动态")
        }
        commonNavigator.setAdapter(object:CommonNavigatorAdapter(){
            override fun getCount(): Int {
                return list.size
            }

            override fun getTitleView(context: Context?, index: Int): IPagerTitleView {
                val tabTitle = HeightTextView(context)
                // Adds 12dp of horizontal padding on each side of every title.
                tabTitle.setPadding(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f,
                        resources.displayMetrics
                    ).toInt(), 0,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f,
                        resources.displayMetrics
                    ).toInt(), 0
                )
                tabTitle.setNormalColor(resources.getColor(R.color.tab_not_select_color))
                tabTitle.setTextSize(15, 17)
                tabTitle.setSelectedColor(resources.getColor(R.color.tab_select_color))
                tabTitle.text = list[index]
                // Tapping a title moves the pager to that same index.
                tabTitle.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        vp_tab?.setCurrentItem(index)
                    }
                })
                return tabTitle
            }

            override fun getIndicator(context: Context?): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at the fixed lineWidth of 30dp instead of matching
                // the title width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.setColors(resources.getColor(R.color.indicator_color))
                indicator.lineWidth = (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30f,
                    resources.displayMetrics
                ))

                return indicator
            }

        })
        // The indicator needs its navigator set before bind, which forwards the pager's scroll and
        // selection events to it.
        indiator?.setNavigator(commonNavigator)
        //绑定viewpager
        ViewPagerHelper.bind(indiator, vp_tab)
    }


}
