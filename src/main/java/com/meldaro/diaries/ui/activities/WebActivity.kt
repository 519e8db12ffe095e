package com.meldaro.diaries.ui.activities

import android.webkit.WebViewClient
import com.meldaro.diaries.bills.R
import kotlinx.android.synthetic.main.activity_web.*

/**
 * Shows the page "com.meldaro.diaries.web_link" under the title "com.meldaro.diaries.title".
 */
class WebActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_web

    override fun setupViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = intent.getStringExtra("com.meldaro.diaries.title")
        // Links open here rather than in a browser
        web_view.webViewClient = WebViewClient()
        web_view.loadUrl(intent.getStringExtra("com.meldaro.diaries.web_link")!!)
    }
}
