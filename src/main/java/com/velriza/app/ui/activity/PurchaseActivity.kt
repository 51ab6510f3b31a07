/*
 * Shows a payment web page for the cart passed in the launching intent and reports back to the
 * caller when that page signals a completed payment. onCreate reads the cart, coupon and discount
 * extras, flattens the cart into indexed query parameters and loads the resulting URL into the
 * WebView, or finishes at once when the cart is empty. While pages load, the inner chrome client
 * drives the progress bar and checks the page HTML for a success marker, which sets RESULT_OK and
 * closes the screen. Background music is paused on resume and played again on destroy.
 */
package com.velriza.app.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.NetworkUtils

class PurchaseActivity : AppCompatActivity() {
    private lateinit var ibBack: ImageButton
    private lateinit var pb1: ProgressBar
    private lateinit var wv1: WebView
    private var couponCode = ""
    private var couponDiscount = 0.0
    private var incrementalDiscount = 0.0

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // The HTML check runs only on callbacks below 100; the final 100 callback just hides
            // the bar.
            if (newProgress < 100) {
                pb1.visibility = View.VISIBLE
                // The payment page reports completion by rendering "SuccessPaid" in its HTML
                wv1.evaluateJavascript(
                        "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();"
                ) { html ->
                    if (html.contains("SuccessPaid", ignoreCase = false)) {
                        Toast.makeText(
                                this@PurchaseActivity,
                                "Your payment was successful",
                                Toast.LENGTH_SHORT
                        ).show()
                        // Setting RESULT_OK before finish lets the caller tell a paid cart apart
                        // from every other exit, which leaves the default RESULT_CANCELED.
                        setResult(RESULT_OK)
                        finish()
                    }
                }
                pb1.progress = newProgress
            } else {
                pb1.visibility = View.GONE
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the payment page out of screenshots and shows it blank in the
        // recent-apps list.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_purchase)
        // The coupon_code extra must be present; if it is missing, the !! throws here before the
        // layout is used.
        couponCode = intent.getStringExtra("coupon_code")!!
        couponDiscount = intent.getDoubleExtra("coupon_discount", 0.0)
        incrementalDiscount = intent.getDoubleExtra("incremental_discount", 0.0)
        ibBack = findViewById(R.id.btnBack)
        pb1 = findViewById(R.id.pb1)
        wv1 = findViewById(R.id.wv1)
        pb1.max = 100
        wv1.setWebViewClient(WebViewClient())
        wv1.setWebChromeClient(MyWebChromeClient())
        wv1.getSettings().setJavaScriptEnabled(true)
        wv1.getSettings().setDomStorageEnabled(true)
        wv1.getSettings().setSupportZoom(true)
        val content_ids: MutableList<Int> = ArrayList()
        val content_types: MutableList<String> = ArrayList()
        val prices: MutableList<Float> = ArrayList()
        val list = intent.getSerializableExtra("data") as ArrayList<ShoppingCartItem>
        val content_id = StringBuilder()
        val content_type = StringBuilder()
        val amount = StringBuilder()
        val cartSubPlanIds = StringBuilder()

        // Each item adds one indexed entry per group, so two items with ids 5 and 9 give
        // "content_id[0]=5&content_id[1]=9"; the last item has no trailing "&", so the single "&"
        // placed between groups in the URL keeps the separators single.
        for ((i, item) in list.withIndex()) {
            content_ids.add(item.contentId)
            content_types.add(item.contentType ?: "")
            prices.add(item.price.toFloat())
            if (i != list.size - 1) {
                content_id.append("content_id[" + i + "]=" + item.contentId + "&")
                content_type.append("content_type[" + i + "]=" + item.contentType + "&")
                amount.append("amount[" + i + "]=" + item.price + "&")
                cartSubPlanIds.append("subscriptionIdParams[" + i + "]=" + item.subscriptionPlanId + "&")
            } else {
                content_id.append("content_id[" + i + "]=" + item.contentId)
                content_type.append("content_type[" + i + "]=" + item.contentType)
                amount.append("amount[" + i + "]=" + item.price)
                cartSubPlanIds.append("subscriptionIdParams[" + i + "]=" + item.subscriptionPlanId)
            }
        }
        // The non-empty check also guards list[0], since the incremental discount id is read only
        // from the first item.
        if (list.isNotEmpty()) {
            wv1.loadUrl(NetworkUtils.rewriteUrl(
                    "https://www.learning-portal.example/education_app/razorpay_v2/pay_v2.php?app_user_id=" +
                            AppUtils.getUserId(this) +
                            "&" +
                            content_id +
                            "&" +
                            content_type +
                            "&" +
                            amount +
                            "&" +
                            cartSubPlanIds +
                            "&coupon_code=" +
                            couponCode +
                            "&coupon_discount=" +
                            couponDiscount +
                            "&incremental_discount_id=" +
                            list[0].incrementalDiscountId +
                            "&incremental_discount=" +
                            incrementalDiscount
            ))
        } else {
            finish()
        }
        // Leaving by the back button finishes without setting a result, so the caller sees a
        // cancelled payment.
        ibBack.setOnClickListener { finish() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button closes the screen the same way, and the event still goes to
        // super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Pausing in onResume, not onCreate, pauses the music again each time the user comes back
        // to this screen.
        AppController.updateBackgroundMusicState(AppController.Companion.BackgroundMusicState.PAUSE)
    }

    override fun onDestroy() {
        // Music is switched back to playing only when the activity is destroyed, not when it
        // merely goes to the background.
        AppController.updateBackgroundMusicState(AppController.Companion.BackgroundMusicState.PLAY)
        super.onDestroy()
    }
}
