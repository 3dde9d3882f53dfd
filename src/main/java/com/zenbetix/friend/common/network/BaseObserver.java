/*
 * Turns each server envelope into one callback: onSuccess for code 200, and onFail with the
 * envelope's data, code and message otherwise. When the request itself errors, it calls
 * onFail(null, -1, message).
 */
package com.zenbetix.friend.common.network;

import android.util.Log;

import com.zenbetix.friend.common.CommonInfo;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 *@包名：com.zenbetix.friend.common.network
 *@类名：BaseObserver
 */
public abstract class BaseObserver<T> implements Observer<CommonInfo<T>> {

    @Override public void onSubscribe(Disposable d) {}
    @Override public void onNext(CommonInfo<T> t) {
        // Exceptions thrown by the callbacks are caught here and logged, so they never reach
        // RxJava's error path.
        try {
            if (t.getCode() == null || t.getCode() != 200)
                onFail(t.getData(), t.getCode(), t.getMsg());
            else
                onSuccess(t, t.getData());
        } catch (Exception e) {
            Log.i("Exception", e.getMessage());
        }
    }

    @Override public void onError(Throwable e) {
        try {
            onFail(null, -1, e.getMessage());
        } catch (Exception ignore) {
        }
    }

    @Override public void onComplete() {}
    public abstract void onFail(T data, int code, String errorMsg);
    public abstract void onSuccess(CommonInfo<T> commonInfo, T data);
}
