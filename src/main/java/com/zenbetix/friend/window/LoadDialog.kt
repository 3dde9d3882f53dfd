/*
 * A dialog holding only a spinning ProgressBar, which outside touches cannot close; a null context
 * fails at once on the !! check.
 */
package com.zenbetix.friend.window

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import com.zenbetix.friend.R

/**
 *@包名：com.zenbetix.friend.window
 *@类名：LoadDialog
 * 加载中的转圈对话框，调用方负责show()和dismiss()
 */
class LoadDialog constructor(context: Context?) : Dialog(context!!, R.style.dialog) {
    init {
        setContentView(ProgressBar(context))
        setCanceledOnTouchOutside(false)
    }
}
