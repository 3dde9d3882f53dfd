/*
 * A 78 dp wide popup with two items from popu_lahei: the report item calls the listener's
 * delete(), and the lahei item calls lahei(). Neither tap closes the popup; the caller does that.
 */
package com.zenbetix.friend.window

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.zenbetix.friend.R

/**
 *@包名：com.zenbetix.friend.window
 *@类名：LaheiPopu
 * 他人主页的更多菜单：举报调用delete()，拉黑调用lahei()
 */
class LaheiPopu constructor(val context: Context, val type: Int) : PopupWindow() {
    private var onDeleteListener: OnDeleteListener? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.popu_lahei, null)
        val tv_jubao: TextView = view.findViewById(R.id.tv_jubao)
        val tv_lahei: TextView = view.findViewById(R.id.tv_lahei)
        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78f, context.resources.displayMetrics).toInt()
        // Height follows the content so both items fit, unlike DeletePopu's fixed height.
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        //这样设置才能点击屏幕外dismiss窗口
        setBackgroundDrawable(ColorDrawable())
        this.isOutsideTouchable = true
        this.isFocusable = true
        this.isTouchable = true
        contentView = view
        tv_jubao.setOnClickListener {
            // Reporting goes through delete(), so listeners must treat delete() as the report
            // action.
            onDeleteListener?.delete()
        }
        tv_lahei.setOnClickListener {
            onDeleteListener?.lahei()
        }
    }

    fun setOnDeleteListener(onDeleteListener: OnDeleteListener) {
        this.onDeleteListener = onDeleteListener
    }

    interface OnDeleteListener {
        fun delete()
        fun lahei()
    }
}
