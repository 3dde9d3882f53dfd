/*
 * Signs a user in with a phone number and SMS code, or starts a WeChat authorization whose result
 * is handled in WXEntryActivity. The get-code button sends the SMS request and runs LoginTimeCount
 * to lock itself for 60 seconds. The login button calls the server's login and passes the returned
 * LoginInfo to loginIM, which logs into the Hyphenate chat server with hx_userName and
 * hx_password. enter then stores the info, finishes every registered page and opens MainActivity.
 * It runs only after that chat login succeeds, or when the chat client reports the user is already
 * logged in.
 */
package com.zenbetix.friend

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zenbetix.friend.common.App
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.TitleView
import com.zenbetix.friend.window.LoadDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 *@包名：com.zenbetix.friend
 *@类名：LoginActivity
 * 手机号+验证码登录，或微信授权登录(回调在wxapi.WXEntryActivity)
 */
class LoginActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_login
    }
    var et_phone: EditText? = null
    var et_code: EditText? = null
    var tv_get_code: TextView? = null
    /**
     * Counts down 60000 ms in 1000 ms steps; one timer is created with the activity and started
     * again for each new code request.
     */
    val logintime = LoginTimeCount(60000, 1000)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    fun initView() {
        val titleView = findViewById<TitleView>(R.id.title_bar)
        (titleView.layoutParams as LinearLayout.LayoutParams).topMargin = PublicUtil.getStatusBarHeight(this)
        titleView.setTitle("登录")
        et_phone = findViewById(R.id.et_phone)
        et_code = findViewById(R.id.et_code)
        tv_get_code = findViewById(R.id.tv_get_code)
        tv_get_code?.setOnClickListener { v ->
            val phone = et_phone?.text.toString().trim()
            // Only the length is checked: an 11-character entry such as 13800138000 passes, while
            // a 10-character one is rejected before any request.
            if (phone.length < 11) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            //发送短信验证码
            v.isClickable = false
            // The countdown starts before the request is sent and neither callback cancels it, so
            // the button stays locked for the full minute whatever the server answers.
            logintime.start()
            NetWorkManager.getInstance().getHttpService().getVerificationCode(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<String?>() {
                    override fun onSuccess(commonInfo: CommonInfo<String?>, data: String?) {
                    }

                    override fun onFail(data: String?, code: Int, errorMsg: String) {
                        Toast.makeText(this@LoginActivity, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                })
        }
        findViewById<TextView>(R.id.tv_login).setOnClickListener {
            val phone = et_phone?.text.toString().trim()
            val code = et_code?.text.toString().trim()
            if (phone.length < 11) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The dialog is dismissed on every exit: here on null data or failure, and otherwise
            // by loginIM once the chat login finishes.
            val dialog = LoadDialog(this)
            dialog.show()
            NetWorkManager.getInstance().getHttpService().login(phone, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<LoginInfo?>() {
                    override fun onSuccess(commonInfo: CommonInfo<LoginInfo?>, data: LoginInfo?) {
                        // A success reply without data ends silently, with no message and no chat
                        // login.
                        if (data == null) {
                            dialog.dismiss()
                            return
                        }
                        loginIM(this@LoginActivity, data, dialog)
                    }

                    override fun onFail(data: LoginInfo?, code: Int, errorMsg: String) {
                        dialog.dismiss()
                        Toast.makeText(this@LoginActivity, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                })
        }
        findViewById<TextView>(R.id.tv_wechat).setOnClickListener {
            //微信授权，结果回调到WXEntryActivity
            val req = SendAuth.Req()
            // The userinfo scope and the state value "login" travel with the request and come back
            // with the authorization response.
            req.scope = "snsapi_userinfo"
            req.state = "login"
            WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).sendReq(req)
        }
    }

    /**
     * Drives the get-code button's label and clickability; it is inner so it can reach
     * tv_get_code.
     */
    inner class LoginTimeCount(
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            tv_get_code?.text = "重新获取"
            tv_get_code?.isClickable = true
        }

        override fun onTick(millisUntilFinished: Long) {
            tv_get_code?.isClickable = false
            // Shows whole seconds left by integer division, so 45300 ms shows "45秒".
            tv_get_code?.text = (millisUntilFinished / 1000).toString() + "秒"
        }
    }

    companion object {
        /**
         * 用账号的环信账号登录聊天服务器，成功后保存登录信息，关闭所有页面并重新打开首页。
         * 手机号登录和微信登录共用
         */
        fun loginIM(activity: Activity, data: LoginInfo, dialog: Dialog?) {
            // Both outcomes switch to the UI thread before touching the dialog or starting
            // activities, because the chat client's callbacks are not guaranteed to run on it.
            EMClient.getInstance().login(data.hx_userName, data.hx_password, object : EMCallBack {
                override fun onSuccess() {
                    activity.runOnUiThread {
                        dialog?.dismiss()
                        enter(activity, data)
                    }
                }

                override fun onError(code: Int, error: String) {
                    activity.runOnUiThread {
                        dialog?.dismiss()
                        // This exact error text is treated as a successful login, so an existing
                        // chat session still lets the user in.
                        if ("User is already login" == error) {
                            enter(activity, data)
                        } else {
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onProgress(progress: Int, status: String) {
                }
            })
        }

        /**
         * Persists the info as JSON under "loginInfo", then closes every page registered in
         * App.activityList and opens MainActivity from the given activity.
         */
        private fun enter(activity: Activity, data: LoginInfo) {
            //保存信息
            PublicUtil.saveString("loginInfo", Gson().toJson(data))
            // finish() only schedules destruction, so the removals BaseActivity.onDestroy makes
            // from this list happen after the loop and do not disturb the iteration.
            for (item in App.activityList) {
                item.finish()
            }
            // The given activity is itself closing, yet it can still start MainActivity, which
            // takes the place of the closed pages.
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
    }
}
