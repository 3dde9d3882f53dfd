// Stand-in for Hyphenate (Easemob) IM's EMCallBack (IM sign-in service, cannot run here): the answer
// to an IM call such as login.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
