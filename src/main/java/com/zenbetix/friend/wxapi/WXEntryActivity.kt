/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass each incoming intent to the API,
 * which calls onResp. A successful auth response sends its code to wxLogin, and the returned
 * account then goes either to phone binding or to LoginActivity.loginIM. Each path through onResp
 * ends with finish().
 */
package com.zenbetix.friend.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zenbetix.friend.BindPhoneActivity
import com.zenbetix.friend.LoginActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.LoginInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 *@包名：com.zenbetix.friend.wxapi
 *@类名：WXEntryActivity
 * 微信授权回调：拿code请求wxLogin，未绑定手机号的账号去绑定，否则直接登录
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var iwxapi: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        iwxapi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Storing the new intent keeps getIntent() in step with the one just handled.
        setIntent(intent)
        iwxapi.handleIntent(intent, this)
    }

    /**
     * Requests sent from WeChat are ignored and do not finish the activity.
     */
    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // Any response that is not an auth response, or an auth that was cancelled or denied,
        // closes the activity without contacting the server.
        if (resp !is SendAuth.Resp || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish()
            return
        }
        NetWorkManager.getInstance().getHttpService().wxLogin(resp.code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<LoginInfo?>() {
                override fun onSuccess(commonInfo: CommonInfo<LoginInfo?>, data: LoginInfo?) {
                    if (data != null) {
                        // 没绑定手机号的微信账号还没有环信账号，先去绑定手机号
                        if (TextUtils.isEmpty(data.hx_userName)) {
                            val intent = Intent(this@WXEntryActivity, BindPhoneActivity::class.java)
                            // BindPhoneActivity receives the WeChat account's user_id under the
                            // key wx_user_id.
                            intent.putExtra("wx_user_id", data.user_id)
                            startActivity(intent)
                        } else {
                            LoginActivity.loginIM(this@WXEntryActivity, data, null)
                        }
                    }
                    // This runs for both branches and also when data is null, in which case no
                    // screen is started.
                    finish()
                }

                override fun onFail(data: LoginInfo?, code: Int, errorMsg: String) {
                    // On failure the server message is shown and the activity closes without
                    // starting any screen.
                    Toast.makeText(this@WXEntryActivity, errorMsg, Toast.LENGTH_SHORT).show()
                    finish()
                }
            })
    }
}
