package com.zenbetix.friend

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.TagAliasCallback
import com.amap.api.location.AMapLocationClient
import com.hyphenate.chat.EMChatManager
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.common.App
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.dynamic.DynamicFragment
import com.zenbetix.friend.home.HomeFragment
import com.zenbetix.friend.me.MeFragment
import com.zenbetix.friend.message.ConversationListFragment
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.window.PrivacyPolicyDialog

class MainActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_main
    }
    var main_viewpager: ViewPager? = null
    var rg_parent: RadioGroup? = null
    lateinit var tv_unRead: TextView
    private var receiver: MyBroadcastReceiver? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TextUtils.isEmpty(PublicUtil.getString("privacy"))){
            val dialog = PrivacyPolicyDialog(this)
            dialog.show()
            dialog.Click{
                firstRun()
            }
        }else{
            firstRun()
        }
    }
    private fun firstRun(){
        AMapLocationClient.updatePrivacyAgree(App.context,true)
        AMapLocationClient.updatePrivacyShow(App.context,true,true)
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)
        initView()
        // 注册广播接收器
        receiver = MyBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("message")
        registerReceiver(receiver, intentFilter)
        PublicUtil.getLoginInfo()?.let {
            JPushInterface.setAlias(this, it.user_id, TagAliasCallback { _, _, _ -> })?.let {
                JPushInterface.resumePush(this)
            }
        }
    }
    private fun initView(){
        val fragments: MutableList<Fragment> = ArrayList()
        fragments.add(HomeFragment())
        val dynamicFragment = DynamicFragment()
        val bundle = Bundle()
        bundle.putString("dynamic","dynamic")
        dynamicFragment.arguments=bundle
        fragments.add(dynamicFragment)
        fragments.add(ConversationListFragment())
        fragments.add(MeFragment())
        main_viewpager = findViewById(R.id.main_viewpager)
        rg_parent = findViewById(R.id.rg_parent)
        tv_unRead = findViewById(R.id.tv_unRead)
        main_viewpager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                val childAt = rg_parent?.getChildAt(position) as RadioButton
                childAt.isChecked = true
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        main_viewpager?.adapter = MainViewPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments)
        main_viewpager?.setOffscreenPageLimit(4)
        val tabCount: Int = rg_parent?.childCount!!
        for (i in 0 until tabCount) {
            rg_parent?.getChildAt(i)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (i >=2 && PublicUtil.getLoginInfo() == null){
                        (rg_parent?.getChildAt(main_viewpager?.getCurrentItem()!!) as RadioButton).isChecked = true
                        val intent=Intent(v?.context,LoginActivity::class.java)
                        v?.context?.startActivity(intent)
                        return
                    }
                    main_viewpager?.setCurrentItem(i) // 切换不同fragment显示
                }
            })
            if (i == 0) {
                (rg_parent?.getChildAt(i) as RadioButton).isChecked = true // 默认设置第一个按钮
            }
        }

    }
    override fun onDestroy() {
        super.onDestroy()
        receiver?.let { unregisterReceiver(it) }
    }
    inner class MainViewPagerAdapter(fm: FragmentManager, behavior: Int, val fragments: List<Fragment>) :
        FragmentPagerAdapter(fm, behavior) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

    }
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val chatManager: EMChatManager = EMClient.getInstance().chatManager()
            val unreadChatCount: Int = chatManager.getUnreadMessageCount()
            val loginInfo = PublicUtil.getLoginInfo()
            val total = unreadChatCount + PublicUtil.getInt(loginInfo?.user_id + "comment") + PublicUtil.getInt(loginInfo?.user_id + "link")
            if (total != 0) {
                if (total > 99) {
                    tv_unRead.text = "99+"
                } else {
                    tv_unRead.text = total.toString() + ""
                }
                tv_unRead.visibility = View.VISIBLE
            } else {
                tv_unRead.visibility = View.INVISIBLE
            }
        }
    }
}
