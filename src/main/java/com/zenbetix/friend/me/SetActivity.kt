/*
 * Builds the settings screen: init attaches a click listener to each row that opens the profile
 * editor, the agreement or privacy page, or the cancellation dialog, or that runs a version check
 * or a logout. Logout empties the stored login, signs out of the chat client, calls the push
 * library's onPause and finishes each activity in App.activityList before starting MainActivity.
 * The version check shows a loading dialog, queries the server on an IO thread and, when data
 * comes back, offers an update dialog whose button starts DownloadService with the returned link.
 */
package com.zenbetix.friend.me

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.hyphenate.chat.EMClient
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.download.DownloadService
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.VersionInfo
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.window.CancellationDialog
import com.zenbetix.friend.window.LoadDialog
import com.zenbetix.friend.window.UpdateDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 设置界面
 */
class SetActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    fun init() {
        val flTitle = findViewById<FrameLayout>(R.id.fl_title)
        (flTitle.layoutParams as LinearLayout.LayoutParams).topMargin = PublicUtil.getStatusBarHeight(this)
        flTitle.requestLayout()
        findViewById<TextView>(R.id.tv_information).setOnClickListener {
            //跳转信息编辑页面
            val intent = Intent(this@SetActivity,EditActivity::class.java)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tv_exit).setOnClickListener {
            // Login info is cleared before the activities are finished and MainActivity is started
            // again.
            PublicUtil.saveString("loginInfo","")
            EMClient.getInstance().logout(true)
            JPushInterface.onPause(this)
            for (activity in App.activityList){
                activity.finish()
            }
            val intent = Intent(this@SetActivity,MainActivity::class.java)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tv_update).setOnClickListener {
            version()
        }
        findViewById<TextView>(R.id.tv_user).setOnClickListener {
            // No type extra is sent, so ContentActivity falls back to 0 and shows the user
            // agreement.
            val intent = Intent(this@SetActivity,ContentActivity::class.java)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tv_private).setOnClickListener {
            val intent = Intent(this@SetActivity,ContentActivity::class.java)
            intent.putExtra("type",1)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tv_cancellation).setOnClickListener {
            CancellationDialog(this).show()
        }
    }

    /**
     * Runs the logout listener through a simulated click, so callers get exactly the same
     * sequence, and returns performClick's Boolean.
     */
    fun exit() = findViewById<TextView>(R.id.tv_exit).performClick()

    //版本更新
    fun version() {
        // Sends the integer versionCode of the installed package to the server as a string.
        val versionCode = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0).versionCode
        val loadDialog = LoadDialog(this@SetActivity)
        loadDialog.show()
        NetWorkManager.getInstance().httpService.versionUpdate(versionCode.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<VersionInfo>() {
                override fun onSuccess(commonInfo: CommonInfo<VersionInfo>, data: VersionInfo?) {
                    // When data is null, no update dialog appears and only the loading dialog
                    // closes.
                    data?.let {
                        val updateDialog = UpdateDialog(this@SetActivity)
                            updateDialog.show()
                            updateDialog.setText(it.details)
                            updateDialog.setOnUpdateListener(object : UpdateDialog.OnUpdateListener{
                                override fun update() {
                                    val intent = Intent(this@SetActivity,DownloadService::class.java)
                                        // The version_link from the response is handed to
                                        // DownloadService under the "url" key.
                                        intent.putExtra("url",it.version_link)
                                    startService(intent)
                                }
                            })
                    }
                    loadDialog.dismiss()
                }

                // Failures only close the loading dialog and show no message.
                override fun onFail(data: VersionInfo?, code: Int, errorMsg: String) {
                    loadDialog.dismiss()
                }
            })
    }
    override fun layoutId(): Int {
        return R.layout.activity_set
    }

}
