/*
 * Shows an update prompt with a message area and two buttons. Exit only closes the dialog; update
 * notifies an optional OnUpdateListener and then closes. Views are bound in onCreate, so setText
 * must come after the dialog is shown.
 */
package com.zenbetix.friend.window

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.zenbetix.friend.R

class UpdateDialog constructor(context: Context):Dialog(context, R.style.dialog) {
    lateinit var  tv_update_content: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)
        val tv_exit: TextView = findViewById(R.id.tv_exit)
        val tv_update: TextView = findViewById(R.id.tv_update)
        tv_update_content =findViewById(R.id.tv_update_content)
        tv_exit.setOnClickListener {
            dismiss()
        }
        tv_update.setOnClickListener {
            if (onUpdateListener!=null){
                onUpdateListener?.update()
            }
           // The dialog closes whether or not a listener is set, always after the listener has
           // run.
           dismiss()
        }

    }
    /**
     * tv_update_content is lateinit, so calling this before onCreate throws
     * UninitializedPropertyAccessException.
     */
    fun setText(text: String?){
        tv_update_content.text=text
    }
    var onUpdateListener: OnUpdateListener? = null
    @JvmName("setListener") fun setOnUpdateListener(onUpdateListener: OnUpdateListener?) { this.onUpdateListener = onUpdateListener }

    interface OnUpdateListener {
        fun update()
    }
}
