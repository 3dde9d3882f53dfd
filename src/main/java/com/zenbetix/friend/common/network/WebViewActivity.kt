/*
 * Shows the page at the intent's url in a WebView with JavaScript on, below a title bar pushed
 * down by the status bar height. The bar shows each loaded page's own title.
 */
package com.zenbetix.friend.common.network

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.view.TitleView

/**
 *@包名：com.zenbetix.friend.common.network
 *@类名：WebViewActivity
 * 打开extra "url" 的网页，标题取网页标题
 */
class WebViewActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_web_view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleView = findViewById<TitleView>(R.id.title_bar)
        (titleView.layoutParams as LinearLayout.LayoutParams).topMargin = PublicUtil.getStatusBarHeight(this)
        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // 页面内的链接继续在这里打开
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Called whenever a page reports its title, so the bar follows navigation inside the
            // WebView.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                titleView.setTitle(title)
            }
        }
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
