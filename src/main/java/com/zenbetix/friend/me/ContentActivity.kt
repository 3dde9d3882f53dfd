/*
 * Shows either the user agreement or the privacy policy in a WebView. The page is chosen by the
 * "type" extra, which sets both the title text and the URL. The title bar is pushed down by the
 * status bar height so it is not drawn under the status bar.
 */
package com.zenbetix.friend.me

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout

import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.TitleView

/**
 * 用户协议与隐私政策界面
 */
class ContentActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleView = findViewById<TitleView>(R.id.title_bar)
        (titleView.layoutParams as LinearLayout.LayoutParams).topMargin = PublicUtil.getStatusBarHeight(this)
        val webView = findViewById<WebView>(R.id.webview)
        val type = intent.getIntExtra("type",0)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // A missing extra reads as 0, so only type 0 gives the agreement and every other value,
        // such as 1, gives the privacy policy.
        if (type == 0){
            titleView.setTitle("用户协议")
            webView.loadUrl("https://docs.example/user-agreement")
        } else {
            titleView.setTitle("隐私政策")
            webView.loadUrl("https://docs.example/privacy-policy")
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_content
    }
}
