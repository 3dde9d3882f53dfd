/*
 * Builds a popup menu 78dp wide and as tall as its content, with two entries. Each tap is
 * forwarded to the matching method of an optional OnItemClickListener. Inflation, sizing and click
 * wiring all happen once, at construction, through the init property.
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

class PublicPopu constructor(val context: Context?):PopupWindow() {
    /**
     * Holds Unit and exists only to run init() when the object is built. It runs before
     * onItemClickListener is initialised, which is harmless because the click lambdas read that
     * field only at tap time.
     */
    val init = init()
    var onItemClickListener: OnItemClickListener? = null
    /**
     * JvmName exposes this to Java as setListener, avoiding a signature clash with the setter
     * generated for the onItemClickListener property.
     */
    @JvmName("setListener") fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) { this.onItemClickListener = onItemClickListener }

    interface OnItemClickListener {
        fun jieban()
        fun dynamuc()
    }
    private fun init() {
        val view = LayoutInflater.from(context).inflate(R.layout.popu_public_item, null)
        val tv_jieban: TextView= view.findViewById(R.id.tv_jieban)
        val tv_dynamic: TextView= view.findViewById(R.id.tv_dynamic)
        width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78f, context?.resources?.displayMetrics)
                .toInt()
        height = ViewGroup.LayoutParams.WRAP_CONTENT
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


        tv_jieban.setOnClickListener {
            // With no listener set, a tap does nothing.
            if (onItemClickListener!=null){
                onItemClickListener?.jieban()
            }
        }
        tv_dynamic.setOnClickListener {
            if (onItemClickListener!=null){
                onItemClickListener?.dynamuc()
            }
        }
    }
}
