/*
 * Builds the home screen: a server-loaded banner carousel on top, two tabbed feed pages beneath
 * it, and publish and search buttons that send logged-out users to login first. onCreateView runs
 * init, then initViewPager, then setTab. init wires the buttons, starts the banner request and a
 * location permission flow, and looks up views. initViewPager and setTab then attach the feed
 * pages and the tab indicator to the views init found. Login state is read from
 * PublicUtil.loginInfo. When location is granted and the user has no city yet, the city and
 * province are uploaded and the updated login info is saved.
 */
package com.zenbetix.friend.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.amap.api.location.AMapLocation
import com.google.gson.Gson
import com.zenbetix.friend.LoginActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseFragment
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.common.network.WebViewActivity
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.home.model.BannerInfo
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.Location
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.util.TakephotoUtils
import com.zenbetix.friend.view.HeightTextView
import com.zenbetix.friend.view.StickyNavLayout
import com.zenbetix.friend.view.ultraviewpager.UltraViewPager
import com.zenbetix.friend.window.PublicPopu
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

class HomeFragment : BaseFragment() {
    private var viewpager: UltraViewPager? = null
    var vp_tab: ViewPager? = null
    private var indiator: MagicIndicator? = null
    /**
     * Tab titles; the indicator takes its count from this array while the pager takes its count
     * from pager, so both must keep the same length (two here).
     */
    val tabs = arrayOf("最新发布","最近回复")

    private var sty: StickyNavLayout? = null
    /**
     * Banner data; BannerAdapter is built over this same list instance, so clearing or refilling
     * it changes what the adapter reads.
     */
    val list: ArrayList<BannerInfo> = ArrayList()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null root means the layout's own root layout params are not applied;
        // the fragment manager attaches the returned view.
        val view = inflater.inflate(R.layout.fragment_home,null)
        // init must run first; the later steps use vp_tab and indiator through safe calls, so if
        // those were still null the pager and tabs would silently not be set up.
        init(view)
        initViewPager()
        setTab()
        return view
    }

    private fun init(view: View) {
        viewpager = view.findViewById(R.id.id_stickynavlayout_topview)
        vp_tab = view.findViewById(R.id.id_stickynavlayout_viewpager)
        indiator = view.findViewById(R.id.id_stickynavlayout_indicator)
        val tvPublic = view.findViewById<TextView>(R.id.tv_public)
        tvPublic.setOnClickListener (object : View.OnClickListener{
            override fun onClick(v: View?) {
                // A missing login redirects to LoginActivity and stops, so the popup is shown only
                // to logged-in users.
                if(PublicUtil.loginInfo == null){
                    val intent = Intent(v?.context,LoginActivity::class.java)
                    v?.context?.startActivity(intent)
                    return
                }
                val popu = PublicPopu(context)
                popu.showAsDropDown(tvPublic)
                popu.setOnItemClickListener(object : PublicPopu.OnItemClickListener{
                    // The partner-posting entry asks for location permission first and opens
                    // PublicDynamicActivity with pagerType 0 only when it is granted; on denial it
                    // shows a toast. The popup is dismissed in both branches.
                    override fun jieban() {
                        TakephotoUtils.getPermissionLocation(this@HomeFragment,object : TakephotoUtils.PermissionsListener{
                            override fun accept(granted: Boolean) {
                                if(granted){
                                    val intent = Intent(context, PublicDynamicActivity::class.java)
                                    intent.putExtra("pagerType",0)
                                    context?.startActivity(intent)
                                    popu.dismiss()
                                }
                                else{
                                    Toast.makeText(activity,"请打开定位权限",Toast.LENGTH_SHORT).show()
                                    popu.dismiss()
                                }

                            }
                        })

                    }

                    // The dynamic-post entry needs no permission and opens the same activity with
                    // pagerType 1.
                    override fun dynamuc() {
                        val intent = Intent(context, PublicDynamicActivity::class.java)
                        intent.putExtra("pagerType",1)
                        context?.startActivity(intent)
                        popu.dismiss()
                    }

                })
            }
        })
        view.findViewById<ImageView>(R.id.tv_search).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
               // The same login gate as the publish button; SearchActivity opens only when
               // loginInfo is present.
               if(PublicUtil.loginInfo==null){
                   val intent = Intent(v!!.context,LoginActivity::class.java)
                   v!!.context.startActivity(intent)
                   return
               }
                val intent = Intent(activity,SearchActivity::class.java)
                startActivity(intent)

            }
        })
        // The banner request and the location flow start here, before the StickyNavLayout is
        // looked up on the next line.
        initBanner()
        location()
        sty = view.findViewById(R.id.sty)
    }

    fun location(){
        // If activity is null, sp and ispermission are null, the early return is skipped and the
        // request still runs.
        val sp = activity?.getSharedPreferences("Permission", Context.MODE_PRIVATE)
        // The location permission is only requested once
        val ispermission = sp?.getBoolean("key",false)
        if(ispermission!=null&&ispermission){
            return
        }
        // The listener may be called later, but the flag on the last line is committed straight
        // after this call. That happens whether the permission is granted or denied, so any later
        // call to location() returns early.
        TakephotoUtils.getPermissionLocation(this,object : TakephotoUtils.PermissionsListener{
            override fun accept(granted: Boolean) {
                if(granted){
                    activity?.let {
                        Location(it,object :Location.OnLocationListener{
                            override fun onLocation(amapLocation: AMapLocation) {
                                // Every location fix sends a "public_dynamic" broadcast before any
                                // upload decision.
                                val intent = Intent("public_dynamic")
                                context?.sendBroadcast(intent)
                                // The upload runs only when a user is logged in and has an empty
                                // city; null city or province values from the fix are sent as
                                // empty strings.
                                PublicUtil.loginInfo?.let { loginInfo ->
                                    if(TextUtils.isEmpty(loginInfo.city)){
                                        Location.getLocation()?.let {location->
                                            val body = MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
                                                    .addFormDataPart("user_id",loginInfo.user_id)
                                                    .addFormDataPart("city",location.city?:"")
                                                    .addFormDataPart("province",location.province?:"")
                                                    .build()
                                                   NetWorkManager.getInstance().httpService.updateUserInformation(body)
                                                           .subscribeOn(Schedulers.io())
                                                           .observeOn(AndroidSchedulers.mainThread())
                                                           .subscribe(object : BaseObserver<LoginInfo>(){
                                                               // On success the in-memory loginInfo gets the new
                                                               // city and province, and it is stored again as JSON
                                                               // under "loginInfo". A failure leaves both unchanged
                                                               // and empty.
                                                               override fun onSuccess(commonInfo: CommonInfo<LoginInfo>, data: LoginInfo?) {
                                                                   loginInfo.city = location.city
                                                                   loginInfo.province = location.province
                                                                   val json = Gson().toJson(loginInfo)
                                                                   PublicUtil.saveString("loginInfo",json)
                                                               }

                                                               override fun onFail(data: LoginInfo?, code: Int, errorMsg: String) {
                                                               }
                                                           })
                                        }
                                    }
                                }


                            }

                            override fun onFail(msg: String) {
                            }
                        })
                    }

                }
                else{
                    // On denial the stored location string is blanked and the cached Location is
                    // set to null.
                    PublicUtil.saveString("location","")
                    Location.setLocation(null)
                }
            }
        })
        sp?.edit()?.putBoolean("key",true)?.commit()

    }

    fun initBanner(){
        val service = NetWorkManager.getInstance().httpService
         service.getAllBanner()
                 .subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(object : BaseObserver<List<BannerInfo>>(){
                     override fun onSuccess(commonInfo: CommonInfo<List<BannerInfo>>, data: List<BannerInfo>?) {
                         // The list is cleared on every success. The adapter and indicator are
                         // rebuilt only when the server returns at least one banner.
                         list.clear()
                         if(data != null && data.isNotEmpty()){
                             list.addAll(data)
                             viewpager?.adapter = BannerAdapter(list)
                             viewpager?.initIndicator()
                             // Dips are turned into pixels by the display density and truncated by
                             // toInt. At density 1.5, the 5dp bottom margin becomes 7px and the
                             // 2.5dp radius becomes 3.75, which truncates to 3px. build() comes
                             // last so that all the settings apply.
                             viewpager?.indicator?.setFocusColor(Color.parseColor("#FF03DAC5"))?.setMargin(0,0,0,
                                 TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, resources.displayMetrics).toInt())?.setNormalColor(Color.WHITE)?.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5F, resources.displayMetrics).toInt())?.setGravity(
                                             Gravity.CENTER or Gravity.BOTTOM)?.build()
                              }

                     }

                     override fun onFail(data: List<BannerInfo>?, code: Int, errorMsg: String) {
                     }

                 })
    }

    inner class BannerAdapter(val bannerList:List<BannerInfo>):PagerAdapter(){
        /**
         * instantiateItem returns the page view itself as the key, so identity with that view is
         * the test.
         */
        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view == any
        }

        override fun getCount(): Int {
            return bannerList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(activity).inflate(R.layout.banner_item,null)
            val iv = view.findViewById<ImageView>(R.id.iv_banner)
            // position is captured by the click listener, so each page opens the URL of its own
            // banner.
            ImageUtil.setImage(iv,bannerList[position].image)
            iv.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Banners without a URL are shown but ignore taps.
                    if(!TextUtils.isEmpty(bannerList[position].url)) {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        intent.putExtra("url", bannerList[position].url)
                        container.context?.startActivity(intent)
                    }
                }

            })
            container.addView(view)
            return view
        }

        /**
         * Pairs with instantiateItem: the key is the view, so it is removed directly.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

    }


    /**
     * Both pages are the same fragment class, created once with this HomeFragment. They are told
     * apart only by the "page" argument set in initViewPager (0 or 1).
     */
    private val pager = arrayOf(
        HomeDynamicFragment(),
        HomeDynamicFragment()
    )
    private fun initViewPager(){
        val fragments:ArrayList<Fragment> = ArrayList()
        for (i in pager.indices){
            val fragment = pager[i]
            val bundle = Bundle()
            bundle.putInt("page",i)
            bundle.putBoolean("isMe",false)
            fragment.setArguments(bundle)
            fragments.add(pager[i])
        }
        // The child fragment manager ties the pages to this fragment's lifecycle.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page and caps the other
        // at STARTED.
        vp_tab?.adapter = DynamicAdapter(childFragmentManager,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,fragments)

    }
    inner class DynamicAdapter(fm: FragmentManager, behavior: Int, val fragments: List<Fragment>)
        : FragmentPagerAdapter(fm, behavior) {


        /**
         * Returns the prebuilt instances; FragmentPagerAdapter calls this only when it has no
         * fragment stored for that position.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size;
        }
    }

    private fun setTab(){
        val mCommonNavigator = CommonNavigator(activity)
        mCommonNavigator.adapter = object : CommonNavigatorAdapter(){
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val mTabSwitchView = HeightTextView(context)
                // 12dp of horizontal padding on each side, converted by density and truncated to
                // whole pixels.
                mTabSwitchView.setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, resources.displayMetrics).toInt(), 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, resources.displayMetrics).toInt(), 0)
                mTabSwitchView.setNormalColor(resources.getColor(R.color.tab_not_select_color))
                mTabSwitchView.setTextSize(15,17)
                mTabSwitchView.setSelectedColor(resources.getColor(R.color.tab_select_color))
                mTabSwitchView.text = tabs[index];

                mTabSwitchView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // The cast is non-null, so this click handler needs vp_tab with an adapter
                        // already set.
                        val pagerAdapter = vp_tab?.adapter as FragmentPagerAdapter
                        val fragment = pagerAdapter.getItem(index)
                        if(fragment.isAdded){
                        }
                        // A tab tap moves the pager directly; the reverse direction, swipe to tab
                        // highlight, comes from the binding in the last step of setTab.
                        vp_tab?.setCurrentItem(index)
                    }
                })
                 return mTabSwitchView

            }

            override fun getCount(): Int {
                return tabs.size
            }

            override fun getIndicator(context: Context?): IPagerIndicator {
                val linePagerIndicator = LinePagerIndicator(context);
                // MODE_EXACTLY draws the line at the fixed lineWidth (50dp here) and does not
                // stretch it to the title width.
                linePagerIndicator.mode = LinePagerIndicator.MODE_EXACTLY
                linePagerIndicator.setColors(resources.getColor(R.color.indicator_color))
                linePagerIndicator.lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50F, resources.displayMetrics)
                return linePagerIndicator
            }
        }
        indiator?.navigator = mCommonNavigator
        // Forwards vp_tab's scroll and selection events to the indicator, so swiping pages moves
        // the underline and the highlighted title.
        ViewPagerHelper.bind(indiator, vp_tab)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
    }
}
