/*
 * Shows one topic's page. It reads the topic name, id, synopsis and count from the launching
 * Intent, fills the header, and builds a two-page ViewPager of TopicFragment tied to a
 * MagicIndicator tab strip. While the StickyNavLayout header collapses, the title bar fades in.
 * The follow button stays hidden until setTopicButton supplies the follow state. After that, a tap
 * calls focusTopic or cancelFocusTopic, and on success the icon swaps, isFocus flips and send
 * broadcasts "topic_update". The share, search and compose buttons pass topid on to other screens.
 */
package com.zenbetix.friend.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.PublicTopicInfo
import com.zenbetix.friend.home.PublicDynamicActivity
import com.zenbetix.friend.home.SearchActivity
import com.zenbetix.friend.home.TopicFragment
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.HeightTextView
import com.zenbetix.friend.view.StickyNavLayout
import com.zenbetix.friend.window.ShareDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers


import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

/**
* 话题界面
* 接收参数 topic topic_synopsis topid topic_num
*/
class TopicActivity : BaseActivity() {

    /**
     * These four fields are read from Intent extras in onCreate and stay null when an extra is
     * missing.
     */
    private var topic: String? = null
    private var topid: String? = null
    private var topic_synopsis: String? = null
    private var topic_num: String? = null
    private var sny_layout: StickyNavLayout? = null
    private var tv_title: TextView? = null
    private var iv_title: ImageView? = null
    private var iv_follow: ImageView? = null
    private var indiator: MagicIndicator? = null
    var vp_tab: ViewPager? = null
    /**
     * The array's size sets both the number of fragments in initViewPager and the number of tabs
     * in setTab, and each index becomes that fragment's "page" argument.
     */
    val title = arrayOf("最新发布", "最新回复")
    //是否已关注，"0" 为未关注
    var isFocus: String? = null

    override fun layoutId(): Int {
       return R.layout.activity_topic
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are read before initViewPager runs, because each fragment's bundle copies topid
        // at creation time.
        topic = intent?.getStringExtra("topic")
        topid = intent?.getStringExtra("topid")
        topic_synopsis = intent?.getStringExtra("topic_synopsis")
        topic_num = intent?.getStringExtra("topic_num")
        vp_tab = findViewById(R.id.id_stickynavlayout_viewpager)
        indiator = findViewById(R.id.id_stickynavlayout_indicator)
        sny_layout = findViewById(R.id.sny_layout)
        iv_title = findViewById(R.id.iv_title)
        tv_title = findViewById(R.id.tv_title)
        val iv_more = findViewById<ImageView>(R.id.iv_more)
        iv_title?.apply {
            val layoutParams = this.layoutParams
            layoutParams?.apply {
                // The title image's height is the status bar plus 45dp in pixels: a 72px status
                // bar at density 3 gives 72 + 135 = 207.
                height = (PublicUtil.getStatusBarHeight(this@TopicActivity) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, resources.displayMetrics)).toInt()
            }
        }
        // requestLayout is called because the height was changed on the existing LayoutParams
        // object, which does not trigger a re-measure by itself.
        iv_title?.requestLayout()
        sny_layout?.apply {
            // The tab padding uses the same value as the title image so the tabs stick just below
            // the title bar.
            setTabpaddingTop((PublicUtil.getStatusBarHeight(this@TopicActivity) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, resources.displayMetrics)).toInt())
        }
        sny_layout?.setOnStickStateChangeListener(object : StickyNavLayout.onStickStateChangeListener {
            override fun scrollPercent(percent: Float) {
                // The title image and text take the layout's scroll percent as alpha, so they fade
                // in together as the header scrolls away.
                iv_title?.alpha = percent
                tv_title?.alpha = percent
            }

            // Stick state changes are ignored and only the percent callback drives the UI.
            override fun isStick(isStick: Boolean) {
            }
        })
        initViewPager()
        setTab()
        iv_more.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                ShareDialog(v!!.context).apply {
                    // The share URL is built from the base URL and topid; a null topid is written
                    // into the string as "null".
                    url = NetWorkManager.getInstance().SHARE_BASE_URL + "/HFive/index.html?topic_id=${topid}"
                    title = "#${topic}"
                    content = topic_synopsis
                    type = 1
                    show()
                }
            }
        })
        findViewById<TextView>(R.id.tv_topic).setText(topic)
        // The synopsis falls back to an empty string, while the topic text is set as-is even when
        // null.
        findViewById<TextView>(R.id.tv_topic_content).setText(topic_synopsis ?: "")
        findViewById<TextView>(R.id.tv_title).setText(topic)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        findViewById<ImageView>(R.id.iv_search).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@TopicActivity, SearchActivity::class.java)
                // The topic id is passed under "topicId" so the search can be limited to this
                // topic.
                intent.putExtra("topicId", topid)
                startActivity(intent)
            }

        })
        iv_follow = findViewById(R.id.iv_follow)
        iv_follow?.apply {
            setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Taps do nothing until setTopicButton has set isFocus. topid!! throws if the
                    // topid extra was missing.
                    isFocus?.apply {
                        follow(topid!!)
                    }
                }

            })
        }
        findViewById<ImageView>(R.id.iv_edit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The compose screen receives the current topic pre-filled as a Serializable
                // PublicTopicInfo under "topic".
                val publicTopicInfo = PublicTopicInfo()
                publicTopicInfo.setTopic_synopsis(topic_synopsis)
                publicTopicInfo.setTopic_id(topid)
                publicTopicInfo.setTopic(topic)
                val intent = Intent(this@TopicActivity, PublicDynamicActivity::class.java)
                intent.putExtra("topic", publicTopicInfo)
                startActivity(intent)
            }

        })
    }

    /**
     * 设置图片->关注按钮
     * @param isFocus 是否关注该话题
     */
    fun setTopicButton(isFocus : String){
        // Only "0" means not followed; any other string, including "1", shows the followed icon.
        // The button becomes visible only here.
        this.isFocus = isFocus
        if(isFocus == "0"){
            iv_follow?.setImageResource(R.mipmap.icon_about_other)
        }else{
            iv_follow?.setImageResource(R.mipmap.icon_topic_follow)
        }
        iv_follow?.visibility = View.VISIBLE
    }

    /**
     * 关注或取关话题
     */
    private fun follow(topId : String){
        // A follow request is sent only when login info and its user_id exist; otherwise the tap
        // does nothing. Inside user_id?.apply, this is the user_id string passed to the service.
        var userInfo = PublicUtil.getLoginInfo()
        userInfo?.apply {
            user_id?.apply {
                // Clicks stay off while a request is in flight so a second tap cannot send a
                // duplicate request. Both onSuccess and onFail turn them back on.
                iv_follow?.isClickable = false
                // The request direction comes from isFocus: "0" follows, and anything else
                // unfollows.
                if(isFocus == "0"){
                    NetWorkManager.getInstance().httpService.focusTopic(this, topId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : BaseObserver<String>(){
                                override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                                    iv_follow?.isClickable = true
                                    iv_follow?.setImageResource(R.mipmap.icon_topic_follow)
                                    isFocus = "1"
                                    // A follow that goes from 0 to 1 sends broadcast type 2.
                                    send(2)
                                }

                                // On failure only clicks are turned back on; the icon and isFocus
                                // keep their old values.
                                override fun onFail(data: String?, code: Int, errorMsg: String) {
                                    iv_follow?.isClickable = true
                                }
                            })
                }else{
                    NetWorkManager.getInstance().httpService.cancelFocusTopic(this, topId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : BaseObserver<String>(){
                                override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                                    iv_follow?.isClickable = true
                                    iv_follow?.setImageResource(R.mipmap.icon_about_other)
                                    isFocus = "0"
                                    // An unfollow that goes from 1 to 0 sends broadcast type 1.
                                    send(1)
                                }

                                override fun onFail(data: String?, code: Int, errorMsg: String) {
                                    iv_follow?.isClickable = true
                                }
                            })
                }
            }
        }
    }

    /**
     * 发送话题更新广播，关注 0->1 时 type : 2，取关 1->0 时 type : 1，并附带话题信息
     */
    fun send(type : Int){
        // The payload is rebuilt from the Intent fields, so topic_num is the value the screen was
        // opened with, not adjusted for this follow or unfollow.
        val publicTopicInfo = PublicTopicInfo()
        publicTopicInfo.setTopic_num(topic_num)
        publicTopicInfo.setTopic_id(topid)
        publicTopicInfo.setTopic(topic)
        publicTopicInfo.setTopic_synopsis(topic_synopsis)
        // The broadcast is implicit, with action "topic_update", and carries the type and topic
        // info as extras.
        val intent = Intent("topic_update")
        intent.putExtra("type", type)
        intent.putExtra("publicTopicInfo", publicTopicInfo)
        sendBroadcast(intent)
    }

    /**
     * The adapter serves the pre-built fragment list by position, so getItem returns the same
     * instance every time it is asked for a page.
     */
    inner class TopicAdapter(fm: FragmentManager, behavior: Int, val fragments : List<Fragment>) : FragmentPagerAdapter(fm, behavior){
        override fun getItem(position: Int): Fragment {
            return fragments.get(position)
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    //初始化ViewPager
    private fun initViewPager(){
        //Fragment集合
        val list = mutableListOf<Fragment>()
        // One TopicFragment is made per title: page 0 for the newest posts and page 1 for the
        // newest replies. isTopicXianshi is always false on this screen.
        for(i in title.indices){
            val fragment = TopicFragment()
            val bundle = Bundle()
            bundle.putString("topid", topid)
            bundle.putInt("page", i)
            bundle.putBoolean("isTopicXianshi", false)
            fragment.arguments = bundle
            list.add(fragment)
        }
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the other
        // page is held at STARTED.
        vp_tab?.adapter = TopicAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, list)
    }

    //tab
    private fun setTab(){
        val navigator = CommonNavigator(this)
        navigator.adapter = object : CommonNavigatorAdapter(){

            override fun getCount(): Int {
                return title.size
            }

            override fun getTitleView(context: Context?, index: Int): IPagerTitleView {
                val tv = HeightTextView(context)
                // The tab text gets 12dp of horizontal padding on both sides, converted to pixels
                // for the current display.
                tv.setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt(), 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt(), 0)
                tv.normalColor = resources.getColor(R.color.tab_not_select_color)
                tv.setTextSize(15, 17)
                tv.selectedColor = resources.getColor(R.color.tab_select_color)
                tv.text = title[index]
                tv.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        //切换fragment
                        vp_tab?.currentItem = index
                    }

                })
                return tv
            }

            override fun getIndicator(context: Context?): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the underline at the fixed lineWidth of 30dp instead of the
                // title's width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.setColors(resources.getColor(R.color.indicator_color))
                indicator.lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics)
                return indicator
            }
        }
        indiator?.navigator = navigator
        // bind links the indicator to the ViewPager's page changes so the tab highlight and line
        // follow swipes.
        ViewPagerHelper.bind(indiator, vp_tab)
    }
}
