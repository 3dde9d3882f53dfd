/*
 * Builds a 78×44dp popup with a single action and reports taps on it through an optional
 * OnDeleteListener. The action's label depends on type. All setup runs from the init block at
 * construction.
 */
package com.zenbetix.friend.window

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.PopupWindow
import android.widget.TextView
import com.zenbetix.friend.R

class ReportPopu constructor(val context: Context, val type: Int): PopupWindow() {
    init {
        init()
    }
    private fun init() {
        val view = LayoutInflater.from(context).inflate(R.layout.report_item, null)
        val tv_delete: TextView= view.findViewById(R.id.tv_delete)
        width =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78f, context.resources.displayMetrics).toInt()
        height =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, context.resources.displayMetrics).toInt()
        //这样设置才能点击屏幕外dismiss窗口
        setBackgroundDrawable(ColorDrawable())
        //设置点击窗口外边窗口消失
        this.isOutsideTouchable = true
        // 设置此参数获得焦点，否则无法点击
        setFocusable(true)
        this.isFocusable = true
        this.isTouchable = true
        //绑定布局
        contentView = view
        // Only exactly 0 selects the first label; every other value, including negatives, gets the
        // second.
        if (type ==0){
            tv_delete.text="举报"
        }else{
            tv_delete.text="投诉"
        }
        // The listener is read at tap time, so it can be set after construction; while it is
        // unset, taps do nothing.
        tv_delete.setOnClickListener {
            if (onDeleteListener!=null){
                onDeleteListener?.delete()
            }
        }
    }

    var onDeleteListener: OnDeleteListener? = null
    /**
     * JvmName renames this for Java to avoid clashing with the setter generated for the
     * onDeleteListener property.
     */
    @JvmName("setListener") fun setOnDeleteListener(onDeleteListener: OnDeleteListener?) { this.onDeleteListener = onDeleteListener }

    interface OnDeleteListener {
        fun delete()
    }
}
