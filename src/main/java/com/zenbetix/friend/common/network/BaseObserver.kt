package com.zenbetix.friend.common.network

import android.util.Log

import com.zenbetix.friend.common.CommonInfo

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 *@包名：com.zenbetix.friend.common.network
 *@类名：BaseObserver
 */
abstract class BaseObserver<T> : Observer<CommonInfo<T?>> {

    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: CommonInfo<T?>) {
        try {
            if (t.code == null || t.code != 200)
                onFail(t.data, t.code!!, t.msg!!)
            else
                onSuccess(t, t.data)
        } catch (e: Exception) {
            Log.i("Exception", e.message!!)
        }
    }

    override fun onError(e: Throwable) {
        try {
            onFail(null, -1, e.message!!)
        } catch (ignore: Exception) {
        }
    }

    override fun onComplete() {}
    abstract fun onFail(data: T?, code: Int, errorMsg: String)
    abstract fun onSuccess(commonInfo: CommonInfo<T?>?, data: T?)
}
