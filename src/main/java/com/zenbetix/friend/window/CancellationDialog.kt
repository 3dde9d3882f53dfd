/*
 * Confirms account cancellation. Cancel just closes the dialog. Confirm shows a LoadDialog, sends
 * loginOut for the stored user on an IO thread, and handles the reply on the main thread. Success
 * closes both dialogs and calls exit() on the host; failure closes only the loading dialog and
 * shows the server message, so the user can try again.
 */
package com.zenbetix.friend.window

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.zenbetix.friend.R
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.me.SetActivity
import com.zenbetix.friend.util.PublicUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 *@包名：com.zenbetix.friend.window
 *@类名：CancellationDialog
 * 注销账号确认框：确定后请求loginOut，成功后像设置页的退出登录一样退出
 */
class CancellationDialog constructor(private val activity: Context) : Dialog(activity, R.style.dialog) {
    /**
     * The host context must be a SetActivity, since success casts it to one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_cancellation)
        findViewById<TextView>(R.id.tv_exit).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            val loadDialog = LoadDialog(activity)
            loadDialog.show()
            // user_id is null when no login is saved, and that null is passed on as it is.
            NetWorkManager.getInstance().getHttpService().loginOut(PublicUtil.getLoginInfo()?.user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<String?>() {
                    override fun onSuccess(commonInfo: CommonInfo<String?>, data: String?) {
                        loadDialog.dismiss()
                        dismiss()
                        (activity as SetActivity).exit()
                    }

                    override fun onFail(data: String?, code: Int, errorMsg: String) {
                        loadDialog.dismiss()
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }
}
