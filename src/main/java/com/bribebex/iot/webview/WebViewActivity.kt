/*
 * Shows a web page from the url extra and mirrors the page's title into the toolbar. start puts
 * the url into the intent, and initByIntentData reads it back and reports false for a missing or
 * blank url. initViews loads it with !!, so it depends on initByIntentData having accepted the url
 * first. The screen uses BaseViewModel and gives no view model class.
 */
package com.bribebex.iot.webview

import android.content.Context
import android.content.Intent
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.bribebex.iot.R
import com.bribebex.iot.base.BaseViewModel
import com.bribebex.iot.base.BaseViewModelActivity

/**
 * 网页展示界面，标题栏显示网页标题
 */
class WebViewActivity : BaseViewModelActivity<BaseViewModel>() {

    private val webView: WebView by lazy { findViewById(R.id.webView) }

    private var url: String? = null

    override fun initByIntentData(): Boolean {
        url = intent.getStringExtra(KEY_URL)
        return !url.isNullOrBlank()
    }

    override fun initViews() {
        // Links stay in this WebView instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // The title view is looked up on every title change, and a null title leaves the
                // text empty.
                findViewById<TextView>(R.id.toolbarTitle).text = title
            }
        }
        webView.loadUrl(url!!)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web_view
    }

    override fun getViewModelClass(): Class<BaseViewModel>? {
        return null
    }

    companion object {
        private const val KEY_URL = "url"

        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(KEY_URL, url))
        }
    }
}
