/*
 * Shows a bottom sheet that shares a web link to WeChat as a chat message or to the timeline, or
 * opens a report page for a user. Callers set title, content and url, and optionally user_id and
 * type, before any button is tapped. Each button passes these to share, which builds and sends a
 * WeChat request, or starts PublicDynamicActivity, and then closes the dialog.
 */
package com.zenbetix.friend.window

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zenbetix.friend.R
import com.zenbetix.friend.home.PublicDynamicActivity

import java.io.ByteArrayOutputStream

class ShareDialog(context: Context) : Dialog(context, R.style.dialog) {
    var iwxapi: IWXAPI? = null
    var title: String? = null
    var content: String? = null
    var url: String? = null

    var user_id: String? = null
    /**
     * Only the value 1 has an effect: it adds a trailing '#' to the title in timeline shares.
     */
    var type = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        // The API object is created here and used by share, so share only works after the dialog
        // has been created.
        iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false)
        val dialogWindow = window
        dialogWindow?.run {
            attributes.gravity = Gravity.BOTTOM
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        val tv_cancel = findViewById<TextView>(R.id.tv_cancel)
        tv_cancel.setOnClickListener { dismiss() }

        val tv_wechat = findViewById<TextView>(R.id.tv_wechat)
        tv_wechat.setOnClickListener {
            // The !! on title, content and url means all three must be set before this tap, or it
            // throws NullPointerException.
            share(0, title!!, content!!, url!!)
            dismiss()
        }


        val tv_friend = findViewById<TextView>(R.id.tv_friend)
        tv_friend.setOnClickListener {
            share(1, title!!, content!!, url!!)
            dismiss()
        }


        val tv_jubao = findViewById<TextView>(R.id.tv_jubao)
        tv_jubao.setOnClickListener {
            // With no user_id, the report page is skipped, but the dialog still closes.
            if (user_id != null) {
                val intent = Intent(context, PublicDynamicActivity::class.java)
                intent.putExtra("pagerType", 2)
                intent.putExtra("b_user_id", user_id)
                context.startActivity(intent)
            }

            dismiss()
        }

    }


    private fun share(scence: Int, title: String, content: String, url: String) {
        val webpageObject = WXWebpageObject()
        webpageObject.webpageUrl = url
        val msg = WXMediaMessage(webpageObject)


        // A timeline share (scene 1) sets only a title, so it uses either the tagged title or the
        // content. For example, with title "Run" and type 1 the title becomes "Run#". A chat share
        // keeps title and description separate.
        if (scence == 1) {
            if (type == 1)
                msg.title = "$title#"
            else
                msg.title = content

        } else {
            msg.title = title
            msg.description = content
        }

        //图片
        val bmp = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_logo)
        val baos = ByteArrayOutputStream()
        // The app logo is encoded again as full-quality PNG bytes for the thumbnail on every
        // share.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
        msg.thumbData = baos.toByteArray()
        val req = SendMessageToWX.Req()
        req.message = msg
        // scence is passed straight through as the WeChat scene, so 0 targets chat and 1 targets
        // the timeline.
        req.scene = scence
        iwxapi!!.sendReq(req)
    }
}
