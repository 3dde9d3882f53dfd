package com.zenbetix.friend

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.google.gson.Gson
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.zenbetix.friend.common.App
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.window.LoadDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.content.Intent
import android.util.Log
import android.widget.Toast

class BindPhoneActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_bind
    }
    var et_phone: EditText? = null
    var bt_delete: ImageButton? = null
    var et_code: EditText? = null
    var tv_get_code: TextView? = null
    var tv_bind: TextView? = null
    var verificationCode: String? = null
    val logintime =  LoginTimeCount(60000, 1000)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    fun initView() {
        et_phone = findViewById(R.id.et_phone)
        bt_delete = findViewById(R.id.bt_delete)
        tv_bind = findViewById(R.id.tv_bind)
        et_phone?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    bt_delete?.setVisibility(View.GONE)
                } else {
                    bt_delete?.setVisibility(View.VISIBLE)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        et_code = findViewById(R.id.et_code)
        tv_get_code = findViewById(R.id.tv_get_code)
        tv_get_code?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val phone: String = et_phone?.text.toString()
                    if (!TextUtils.isEmpty(phone) && phone.length >= 11) {
                        //发送短信验证码
                        v?.isClickable = false
                        logintime.start()
                        NetWorkManager.getInstance()?.getHttpService()?.WXBDVerification(phone,intent.getStringExtra("wx_user_id"))
                            ?.subscribeOn(
                                Schedulers.io())
                            ?.observeOn(
                                AndroidSchedulers.mainThread())
                            ?.subscribe(object : BaseObserver<String?>() {
                                override fun onSuccess(
                                    commonInfo: CommonInfo<String?>,
                                    data: String?
                                ) {
                                }
                                override fun onFail(
                                    data: String?,
                                    code: Int,
                                    errorMsg: String
                                ) {
                                    Toast.makeText(this@BindPhoneActivity, errorMsg, Toast.LENGTH_SHORT).show()
                                }
                            })
                    }
                }
            }
        )
        tv_bind?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    //判断是否输入了验证码
                    var phone: String = et_phone?.text.toString()
                    phone = phone.trim()
                    var code: String = et_code?.text.toString()
                    code = code.trim()
                    if (phone.length < 11 || TextUtils.isEmpty(code)) return
                    val dialog = LoadDialog(this@BindPhoneActivity)
                    dialog.show()
                    NetWorkManager.getInstance()?.getHttpService()
                        ?.WXBDphone(phone, code, "wx")?.subscribeOn(
                            Schedulers.io())
                        ?.observeOn(
                            AndroidSchedulers.mainThread())
                        ?.subscribe(object : BaseObserver<LoginInfo?>() {
                            override fun onSuccess(
                                commonInfo: CommonInfo<LoginInfo?>,
                                data: LoginInfo?
                            ) {
                                if (data != null) {
                                    EMClient.getInstance().login(data.hx_userName, data.hx_password, object :
                                        EMCallBack {
                                        override fun onSuccess() {
                                            dialog.dismiss()
                                            Log.d("main", "登录聊天服务器成功！")

                                            //保存信息
                                            val dataString: String = Gson().toJson(data)
                                            PublicUtil.saveString("loginInfo", dataString)
                                            startActivity(Intent(this@BindPhoneActivity, MainActivity::class.java))
                                            finish()
                                        }

                                        override fun onError(code: Int, error: String) {
                                            Log.d("main", "登录聊天服务器失败！")
                                            if ("User is already login" == error) {
                                                val dataString: String = Gson().toJson(data)
                                                PublicUtil.saveString("loginInfo", dataString)
                                                for (activity in App.activityList) {
                                                    activity.finish()
                                                }
                                                startActivity(Intent(this@BindPhoneActivity, MainActivity::class.java))
                                            }
                                            dialog.dismiss()
                                        }

                                        override fun onProgress(progress: Int, status: String) {
                                        }
                                    })
                                } else dialog.dismiss()
                            }
                            override fun onFail(
                                data: LoginInfo?,
                                code: Int,
                                errorMsg: String
                            ) {
                                dialog.dismiss()
                                Toast.makeText(this@BindPhoneActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            }
                        })
                }
            }
        )
    }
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
            tv_get_code?.text = (millisUntilFinished / 1000).toString() + "秒"
        }
    }
}
