/*
 * Shows a web page in a secure WebView, titled from the "title" extra and loading the "url" extra
 * after it passes through NetworkUtils.rewriteUrl. The inner chrome client drives the progress bar
 * while the page loads, and the back button finishes the activity.
 */
package com.velriza.app.ui.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velriza.app.R
import com.velriza.app.utils.NetworkUtils

class WebActivity : AppCompatActivity() {
    private lateinit var tvHeading: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var wv1: WebView
    private lateinit var pb1: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_web)

        tvHeading = findViewById(R.id.tvHeading)
        btnBack = findViewById(R.id.btnBack)
        wv1 = findViewById(R.id.wv1)
        pb1 = findViewById(R.id.pb1)
        // WebChromeClient reports progress from 0 to 100, so the bar's max matches it directly.
        pb1.max = 100
        tvHeading.text = intent.getStringExtra("title")

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        wv1.webViewClient = WebViewClient()
        wv1.webChromeClient = MyWebChromeClient()
        wv1.settings.javaScriptEnabled = true
        wv1.settings.domStorageEnabled = true
        // A missing url extra becomes an empty string before the rewrite.
        wv1.loadUrl(NetworkUtils.rewriteUrl(intent.getStringExtra("url") ?: ""))

        btnBack.setOnClickListener {
            finish()
        }

    }

    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // At 100 the bar is hidden, and any lower value shows it, e.g. 40 fills it to 40 of
            // 100.
            if (newProgress >= 100) {
                pb1.visibility = View.GONE
            } else {
                pb1.visibility = View.VISIBLE
                pb1.progress = newProgress
            }
        }
    }
}
