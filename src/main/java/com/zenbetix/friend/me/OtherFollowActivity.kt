/*
 * Shows two pages of FansFragment lists, each told which list it holds by a "type" argument of 0
 * or 1, with a tab strip above them and a toolbar with a user's picture and name. onCreate builds
 * the fragments and their adapter, then setTab attaches a MagicIndicator to the same ViewPager,
 * and only then jumps to the page given by the "page" extra. The header shows the LoginInfo passed
 * as "otherLoginInfo" when there is one, and otherwise the login info stored through PublicUtil.
 */
package com.zenbetix.friend.me

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.home.FansFragment
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.HeightTextView

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

class OtherFollowActivity : BaseActivity() {
    lateinit var magicIndicator: MagicIndicator
    lateinit var viewpager: ViewPager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        magicIndicator = findViewById(R.id.magicIndicator)
        viewpager = findViewById(R.id.viewpager)
        // The parent of toolbar_re must be a LinearLayout, because its layout params are cast to
        // LinearLayout.LayoutParams below; any other parent throws ClassCastException.
        val re: RelativeLayout = findViewById(R.id.toolbar_re)
        // Push the toolbar below the status bar
        (re.layoutParams as LinearLayout.LayoutParams).topMargin = PublicUtil.getStatusBarHeight(this)
        // Changing a field on the existing params does not trigger a layout pass by itself, so the
        // new top margin would not be applied without this call.
        re.requestLayout()
        val list: ArrayList<Fragment> = ArrayList()
        // Page i gets type i, so page 0 sits under the first tab title and page 1 under the
        // second; the title list in setTab must keep the same order and length.
        for (i in 0..1) {
            val f = FansFragment()
            val b = Bundle()
            b.putInt("type",i)
            f.arguments = b
            list.add(f)
        }

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches the
        // resumed state; the other page stays started.
        viewpager.adapter = OtherFollowAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, list)
        setTab()
        // This runs after setTab, so the indicator is already bound and follows the jump, and
        // false skips the scroll animation. A missing extra opens page 0, and ViewPager clamps a
        // larger value to the last page, 1.
        viewpager.setCurrentItem(intent.getIntExtra("page",0),false)
        val iv_pic: ImageView = findViewById(R.id.iv_pic1)
        val toolbar_title : TextView = findViewById(R.id.toolbar_title)
        val otherLoginInfo = intent.getSerializableExtra("otherLoginInfo")
        // The type check also catches an extra of some other Serializable type, which then falls
        // back to the stored login info just like a missing extra.
        if(otherLoginInfo != null && otherLoginInfo is LoginInfo) {
            ImageUtil.setImageUser(iv_pic,otherLoginInfo.user_img)
            toolbar_title.text = otherLoginInfo.user_name
        }else{
            val loginInfo = PublicUtil.getLoginInfo()
            if (loginInfo != null) {
                ImageUtil.setImageUser(iv_pic,loginInfo.user_img)
                toolbar_title.text = loginInfo.user_name
            }
        }
        val toolbar_img_back : ImageView = findViewById(R.id.toolbar_img_back)
        toolbar_img_back.setOnClickListener{
            finish()
        }
    }

    /**
     * getItem returns the stored instance for each position rather than creating a new one, and
     * getCount is the list size, 2 here.
     */
    inner class OtherFollowAdapter(
        fm: FragmentManager,
        behavior: Int,
        val fragments: List<Fragment>
    ) : FragmentPagerAdapter(fm, behavior) {
        override fun getItem(position: Int): Fragment { return fragments[position] }
        override fun getCount(): Int { return fragments.size }

    }

    private fun setTab(){
        val commonNavigator = CommonNavigator(this)
        val list = ArrayList<String>()
        list.add("关注")
        list.add("粉丝")
        commonNavigator.adapter = object : CommonNavigatorAdapter(){
            // This count must equal the number of fragments, or the tabs and pages fall out of
            // step.
            override fun getCount(): Int {
                return list.size
            }

            override fun getTitleView(context: Context?, index: Int): IPagerTitleView {

                val pagerTitleView = HeightTextView(context)

                // Adds 12dp of padding on the left and right, converted to pixels; at a display
                // density of 3.0 that is 36 px per side.
                pagerTitleView.setPadding(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f,
                        resources.displayMetrics
                    ).toInt(),
                    0,
                    TypedValue
                        .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            12f,
                            resources.displayMetrics
                        ).toInt(),0)

                pagerTitleView.setNormalColor(resources.getColor(R.color.tab_not_select_color))
                pagerTitleView.setTextSize(15, 17)
                pagerTitleView.setSelectedColor(resources.getColor(R.color.tab_select_color))
                pagerTitleView.text = list[index]
                // Tapping a title only moves the pager; the indicator updates through the pager
                // events it receives from ViewPagerHelper.
                pagerTitleView.setOnClickListener {
                    viewpager.currentItem = index
                }
                return pagerTitleView
            }

            override fun getIndicator(context: Context?): IPagerIndicator {
                val line = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at the fixed lineWidth of 30dp instead of the
                // title's width.
                line.mode = LinePagerIndicator.MODE_EXACTLY
                line.setColors(resources.getColor(R.color.indicator_color))
                line.lineWidth = TypedValue
                    .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        30f,
                        resources.displayMetrics
                    )
                return line
            }
        }

        magicIndicator.navigator =commonNavigator
        // Sends the pager's scroll and selection events to the indicator, so swiping moves the
        // underline and changes the title colours.
        ViewPagerHelper.bind(magicIndicator,viewpager)
    }

    override fun layoutId(): Int {
        return R.layout.activity_other_follow
    }
}
