/*
 * A small popup with one item. It reuses the report item layout, relabels it for deletion and
 * calls the listener's delete() on tap; closing the popup is left to the caller.
 */
package com.zenbetix.friend.window

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.PopupWindow
import android.widget.TextView
import com.zenbetix.friend.R

/**
 *@包名：com.zenbetix.friend.window
 *@类名：DeletePopu
 * 自己动态的"删除"菜单，与ReportPopu共用report_item布局
 */
class DeletePopu constructor(val context: Context) : PopupWindow() {
    private var onDeleteListener: OnDeleteListener? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.report_item, null)
        val tv_delete: TextView = view.findViewById(R.id.tv_delete)
        // Sizes are given in dp and converted to px; at density 3, 78 dp is 234 px wide and 44 dp
        // is 132 px high.
        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78f, context.resources.displayMetrics).toInt()
        height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, context.resources.displayMetrics).toInt()
        //这样设置才能点击屏幕外dismiss窗口
        setBackgroundDrawable(ColorDrawable())
        this.isOutsideTouchable = true
        // Being focusable lets the popup take key events such as back.
        this.isFocusable = true
        this.isTouchable = true
        contentView = view
        tv_delete.text = "删除"
        tv_delete.setOnClickListener {
            onDeleteListener?.delete()
        }
    }

    fun setOnDeleteListener(onDeleteListener: OnDeleteListener) {
        this.onDeleteListener = onDeleteListener
    }

    interface OnDeleteListener {
        fun delete()
    }
}
