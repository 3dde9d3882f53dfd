/*
 * Hosts a MeFragment in another user's mode. It forwards the caller's userId to the fragment as an
 * argument and places the fragment in the container.
 */
package com.zenbetix.friend.me

import android.os.Bundle

import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity

/**
 * 私有空间
 */
class PrivateActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val beginTransaction = supportFragmentManager.beginTransaction()
        val meFragment = MeFragment()
        val bundle = Bundle()
            bundle.putBoolean("isOther",true)
            // If the caller sent no userId extra, a null string is passed on.
            bundle.putString("userId",intent.getStringExtra("userId"))
            meFragment.setArguments(bundle)
        // Using commitAllowingStateLoss lets the commit go ahead even after state is saved, at the
        // risk of the change being lost on restore.
        beginTransaction.replace(R.id.fl_container, meFragment)
            .commitAllowingStateLoss()
    }

    override fun layoutId(): Int {
        return R.layout.activity_private
    }
}
