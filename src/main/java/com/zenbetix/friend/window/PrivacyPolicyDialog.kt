/*
 * Shows a consent dialog whose body text carries two tappable titles, each opening
 * ContentActivity, one with a "type" extra of 1 and one without. Declining dismisses the dialog
 * and finishes every activity in App.activityList. Agreeing saves a "privacy" string through
 * PublicUtil, dismisses the dialog and then runs the block the caller passed to Click. That agree
 * button is only wired if Click is called after onCreate has bound the views.
 */
package com.zenbetix.friend.window

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.zenbetix.friend.R
import com.zenbetix.friend.common.App
import com.zenbetix.friend.me.ContentActivity
import com.zenbetix.friend.util.PublicUtil

class PrivacyPolicyDialog constructor(context: Context): Dialog(context, R.style.dialog)  {
    /**
     * Stays null until onCreate looks it up, so a Click call made before the dialog is shown
     * attaches nothing.
     */
    var tv_agree: TextView ?= null
    /**
     * type picks the target: 1 opens ContentActivity with no extras, and any other value passes
     * "type" = 1.
     */
    inner class MyClickSpan constructor(val type: Int): ClickableSpan(){
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Drawn in a fixed color so the linked titles stand out from the plain body text; the
            // framework calls this each time the span is drawn.
            ds.color= Color.parseColor("#FF03DAC5")
            ds.isUnderlineText =false//去掉下划线

        }
        override fun onClick(widget: View) {
            if(type == 1){
                val intent = Intent(context, ContentActivity::class.java)
                context.startActivity(intent)
            }else{
                val intent = Intent(context, ContentActivity::class.java)
                intent.putExtra("type",1)
                context.startActivity(intent)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy_policy)
        val tv_unagree: TextView = findViewById(R.id.tv_unagree)
        tv_agree= findViewById(R.id.tv_agree)
        tv_unagree.setOnClickListener {
            dismiss()
            //退出——
            for (activity in App.activityList){
                activity.finish()
            }

        }
        val s =
            "请您充分阅读并理解《用户协议》和《隐私政策》。\n"+
            "\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u00201.为了保障平台安全和运营安全，我们会申请系统权限收集收集号码、IMEI、IMSI、应用列表等设备信息用于平台安全风控。\n"+
            "\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u00202.为了基于您所在位置向您推送同城其他用户发布的内容，我们可能会申请地理位置权限。\n"+
            "\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u00203.在您使用发布内容服务时，我们需要获取您的摄像头、麦克风、相册等敏感权限均不会默认开启或强制开启收集信息。"
        val content: TextView? = findViewById(R.id.tv_content)
        val sp = SpannableString(s)
        // Span offsets are char indices into s. 9..15 covers the first 《…》 title and 16..22 the
        // second. Editing the opening sentence shifts these and mislinks the taps.
        sp.setSpan(MyClickSpan(1),9,15,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(MyClickSpan(2),16,22,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content?.text=sp
        // LinkMovementMethod routes touches to the ClickableSpans; without it onClick never fires.
        content?.movementMethod=LinkMovementMethod.getInstance()
        // A transparent highlight hides the press background that would otherwise flash over a
        // tapped title.
        content?.highlightColor= Color.TRANSPARENT
    }
    /**
     * Each call replaces the previous listener, so only the latest block runs.
     */
    fun Click(bolck: () -> Unit) {
        tv_agree?.setOnClickListener{
            PublicUtil.saveString("privacy","privacy")
            dismiss()
            // The block runs after dismiss, so it sees the dialog already closing.
            bolck()
        }

    }
}
