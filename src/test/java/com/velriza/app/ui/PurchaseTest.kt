/*
 * Exercises buying under Robolectric. Course and subject plan pages fill a local shopping cart.
 * The Cart tab reprices rows against current plans, sums per-plan discounts and applies coupons.
 * The payment screen's page answer decides whether the cart is emptied. Rows are either added
 * through the plan screens or written straight to local storage by cartRow, and openCart reaches
 * the Cart tab through the main screen's pending-cart prompt. The cart helper waits for the
 * Proceed total before returning the tab's view, so later checks read settled totals.
 */
package com.velriza.app.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.ui.activity.CoursePurchaseActivity
import com.velriza.app.ui.activity.CoursePurchaseIntroActivity
import com.velriza.app.ui.activity.CoursePurchaseSubjectActivity
import com.velriza.app.ui.activity.CourseSelectActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.ui.fragment.HomeCartFragment
import com.velriza.host.Ui
import com.velriza.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Plans, cart, coupon and payment, on a tablet-sized screen so that a plan's subject row fits. */
@Config(qualifiers = "w1024dp-h768dp")
class PurchaseTest : UserTestBase() {
    /**
     * Finds the pager page whose texts include text, such as a plan's price.
     */
    private fun plansPage(plans: Activity, text: String) = item(plans.findViewById(R.id.vpSubscriptionPlans), text)

    private fun addSubject(page: View, name: String) =
        Ui.tap(item(page.findViewById(R.id.rvSubjects), name).findViewById(R.id.ivAddToCart))

    /** The Cart tab, once its total is worked out. */
    private fun cart(main: Activity): View {
        // The Proceed label appears only once the total is worked out. first() throws if no
        // HomeCartFragment is attached.
        assertTrue(Ui.waitFor { main.findViewById<Button>(R.id.btnProceed)?.text?.startsWith("Proceed (") == true })
        return (main as MainActivity).supportFragmentManager.fragments.first { it is HomeCartFragment }.requireView()
    }

    /** The main screen, whose prompt about the pending cart leads to the Cart tab. */
    private fun openCart(): Pair<Activity, View> {
        val main = Ui.launch(MainActivity::class.java)
        val prompt = main.findViewById<View>(R.id.incDialog)
        // The prompt is expected only when cart rows exist, so tests store rows before calling
        // this.
        assertTrue(Ui.waitFor { app.getString(R.string.dialog_pending_cart_intro) in Ui.texts(prompt) })
        Ui.tap(prompt.findViewById(R.id.btnPositive))
        return main to cart(main)
    }

    /** Reads the cart's message overlay and closes it. */
    private fun overlaySays(cart: View, message: String) {
        assertTrue(Ui.waitFor { cart.findViewById<TextView>(R.id.twTvMessage).text.toString() == message })
        Ui.tap(cart.findViewById(R.id.btnPositive))
    }

    private fun applyCoupon(cart: View, code: String) {
        Ui.tap(cart.findViewById(R.id.tvCoupon))
        // The coupon entry is a dialog, so it is found as the latest one shown.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etCouponCode).setText(code)
        Ui.tap(dialog.findViewById(R.id.btnApply))
    }

    /** A cart row as a plan page stores it. */
    private fun cartRow(type: String, plan: Int, course: Int, subject: Int, name: String, price: Double) =
        ShoppingCartItem.save(app, ShoppingCartItem().also {
            it.studentId = userId; it.contentType = type; it.subscriptionPlanId = plan; it.courseId = course; it.subjectId = subject
            // Subject rows use the subject id as content id, and any other type uses the course
            // id. The plan id also serves as the incremental discount id.
            it.contentId = if (type == "subject") subject else course; it.contentName = name; it.price = price; it.incrementalDiscountId = plan
        })

    @Test
    fun coursePlansPutTheChosenSubjectsInTheCart() {
        val courses = Ui.launch(CourseSelectActivity::class.java)
        val list = courses.findViewById<RecyclerView>(R.id.rvCourses)
        Ui.waitFor { Ui.texts(list) == listOf("Class 10 Demo", "Class 10") } // names typed out in full
        Ui.tap(item(list, "Class 10"))
        // Choosing a course starts the main screen and then the plans screen, so two Ui.next()
        // calls take them in that order.
        val main = Ui.next()!!
        val plans = Ui.next()!!
        val tabs = plans.findViewById<TabLayout>(R.id.tl1)
        Ui.waitFor { tabs.tabCount == 2 }
        assertEquals(listOf("3 Months", "12 Months"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })

        val page = plansPage(plans, "Rs. 2999")
        assertTrue(Ui.texts(page).containsAll(listOf("Class 10", "CBSE", "Mathematics", "Rs. 999", "Mechanics", "Rs. 599")))
        val select = page.findViewById<Button>(R.id.btnSelect)
        addSubject(page, "Mathematics")
        addSubject(page, "Physics")
        assertEquals("SELECT (INR 1898.1)", select.text) // 999 + 999, less 5 % for two subjects
        assertTrue("You got 5% discount!!" in Ui.texts(page))
        addSubject(page, "Mechanics") // a part of Physics: ticking it unticks Physics
        // 999 + 599 = 1598, and 1598 less 5 % is 1518.1.
        assertEquals("SELECT (INR 1518.1)", select.text)
        Ui.tap(select)
        returnResult(plans, main)
        val cart = cart(main)
        // Rows are named as course, colon, subject. 79.9 is 5 % of 1598, and Proceed shows the
        // total without decimals.
        assertTrue(Ui.texts(cart).containsAll(listOf("Class 10: Mathematics", "Class 10: Mechanics", "You got INR 79.9 discount!!")))
        assertTrue("Proceed (Rs. 1518)" in Ui.texts(cart))
    }

    @Test
    fun purchaseScreensAreNeitherLeftBehindAProgressDialogNorSilentOnFailure() {
        // Points the app at an address where the request fails, so the subject plans fetch fails
        // and an alert asks the user to retry.
        System.setProperty("velriza.server", "http://127.0.0.1:1")
        Ui.launch(CoursePurchaseSubjectActivity::class.java, Intent(app, CoursePurchaseSubjectActivity::class.java).putExtra("course_id", 11))
        alertSays("Please try again")
        // With user id 0, the purchase screen must not leave its progress dialog showing.
        prefs.putToPreference(AppController.LOGIN_USER_ID, 0)
        Ui.launch(CoursePurchaseActivity::class.java)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun introSubjectListAndSubjectPlansAddToTheCart() {
        // Marks subject 122, Physics, as already bought by this user.
        server.purchases += StubServer.Purchase(userId, "subject", 122, null)
        val intro = Ui.launch(CoursePurchaseIntroActivity::class.java, Intent(app, CoursePurchaseIntroActivity::class.java)
            .putExtra("content_id", 12).putExtra("content_type", "course").putExtra("content_name", "Class 10")
            .putExtra("content_details", "Full Class 10 course."))
        assertTrue(Ui.screenTexts(intro).containsAll(listOf("Purchase Class 10", "Full Class 10 course.")))

        Ui.tap(intro.findViewById(R.id.tvViewSubjects))
        val subjects = Ui.next()!!.findViewById<RecyclerView>(R.id.rvSubjects)
        Ui.tap(item(subjects, "Physics").findViewById(R.id.ivAddToCart))
        // An owned subject is refused with a toast instead of opening its plans.
        assertEquals("Subject already purchased", ShadowToast.getTextOfLatestToast())
        Ui.tap(item(subjects, "Mathematics").findViewById(R.id.ivAddToCart))
        val subjectPlans = Ui.next()!!
        val subjectPage = plansPage(subjectPlans, "Rs. 999")
        assertTrue("Mathematics" in Ui.texts(subjectPage))
        Ui.tap(subjectPage.findViewById(R.id.btnSelect))
        // Selecting a subject plan stores the row and closes the plans screen.
        assertTrue(subjectPlans.isFinishing)

        // The whole course is added through its 2999 plan. A second add is refused because the
        // course row exists.
        Ui.tap(intro.findViewById(R.id.btnAddToCart))
        Ui.tap(plansPage(Ui.next()!!, "Rs. 2999").findViewById(R.id.btnSelect))
        Ui.tap(intro.findViewById(R.id.btnAddToCart))
        assertEquals("Course already added", ShadowToast.getTextOfLatestToast())

        val cart = openCart().second
        assertTrue(Ui.texts(cart).containsAll(listOf("Class 10: Mathematics", "Class 10", "Proceed (Rs. 3998)"))) // 999 + 2999
    }

    @Test
    fun cartRepricesTotalsTakesACouponAndDeletesRows() {
        cartRow("subject", 1, 12, 121, "Class 10: Mathematics", 899.0) // the plan now asks 999
        cartRow("subject", 1, 12, 122, "Class 10: Physics", 999.0)
        cartRow("course", 2, 21, 0, "Class 9", 4999.0)
        val cart = openCart().second
        val proceed = cart.findViewById<Button>(R.id.btnProceed)
        // The overlay names the row whose stored price differs from its plan's current one, and
        // that row is repriced to 999.
        overlaySays(cart, "Class 10 Class 10: Mathematics price has been updated.\n")
        assertEquals("Proceed (Rs. 6897)", proceed.text) // (999 + 999) less 5 %, plus 4999
        // 99.9 is 5 % of the two subjects' 1998.
        assertTrue(Ui.texts(cart).containsAll(listOf("Rs. 999.0", "You got INR 99.9 discount!!")))

        // The 100 coupon takes 6897 down to 6797.
        applyCoupon(cart, "WELCOME100")
        assertTrue(Ui.waitFor { proceed.text == "Proceed (Rs. 6797)" })
        assertTrue("Hooray!! Coupon Discount INR100 applied!!" in Ui.texts(cart))
        Ui.tap(item(cart.findViewById(R.id.rvCart), "Class 10: Physics").findViewById(R.id.ivDelete))
        assertEquals("Proceed (Rs. 5898)", proceed.text) // 999 + 4999 - 100: one subject earns no discount
        assertTrue("Happy Learning" in Ui.texts(cart))
        // The deleted row is also gone from local storage, leaving Mathematics and Class 9.
        assertEquals(2, ShoppingCartItem.getAllItems(app).size)

        applyCoupon(cart, "NEWYEAR2020") // a new code first clears the one applied
        overlaySays(cart, "This coupon has expired.")
        // With the old coupon cleared and the new one refused, the total is back to 999 + 4999 =
        // 5998.
        assertEquals("Proceed (Rs. 5998)", proceed.text)
        assertFalse(cart.findViewById<View>(R.id.tvCouponDiscount).isShown)
    }

    @Test
    fun cartListsRowsByCourseSumsEveryPlansDiscountAndCountsACapitalisedCourse() {
        cartRow("subject", 1, 12, 121, "Class 10: Mathematics", 999.0)
        // Although the type is spelled Course, its 4999 is counted in the total checked below.
        cartRow("Course", 2, 21, 0, "Class 9", 4999.0)
        cartRow("subject", 1, 12, 123, "Class 10: Mechanics", 599.0)
        cartRow("subject", 2, 12, 122, "Class 10: Physics", 2499.0)
        cartRow("subject", 2, 12, 121, "Class 10: Mathematics", 2499.0)
        val cart = openCart().second
        val rows = cart.findViewById<RecyclerView>(R.id.rvCart)
        // The first two rows are course 12's plan-1 subjects, even though Class 9 was stored
        // between them.
        assertEquals(listOf("Class 10: Mathematics", "Class 10: Mechanics"), (0..1).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() })
        // 999 + 599 less 5 %, 2499 + 2499 less 10 %, plus 4999
        assertTrue(Ui.texts(cart).containsAll(listOf("You got INR 579.7 discount!!", "Proceed (Rs. 11015)")))
        // Clears the stored user id after the cart has loaded, just before a coupon is applied.
        prefs.putToPreference(AppController.LOGIN_USER_ID, 0)
        applyCoupon(cart, "WELCOME100")
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // nothing is sent, so nothing waits
    }

    @Test
    fun pendingCartLeadsToPaymentWhichLeavesTheCartUnpaid() {
        cartRow("course", 2, 21, 0, "Class 9", 4999.0)
        val (main, cart) = openCart()
        val proceed = cart.findViewById<Button>(R.id.btnProceed)
        assertEquals("Proceed (Rs. 4999)", proceed.text)
        /** Proceeds, and lets the payment page show [html] (by default the page it loads) while it loads. */
        fun pay(html: String? = null): Activity {
            Ui.tap(proceed)
            val pay = Ui.next()!!
            val web = shadowOf(pay.findViewById<WebView>(R.id.wv1))
            // The payment URL carries the row at index [0] with its id, type, amount and plan id.
            // It also carries an empty coupon, and the plan id as incremental discount id with a
            // 0.0 discount.
            assertEquals("${server.baseUrl}/education_app/razorpay_v2/pay_v2.php?app_user_id=$userId&content_id[0]=21&content_type[0]=course&amount[0]=4999.0" +
                "&subscriptionIdParams[0]=2&coupon_code=&coupon_discount=0.0&incremental_discount_id=2&incremental_discount=0.0", web.lastLoadedUrl)
            // At 60 % progress the screen asks the page for its content through JavaScript. The
            // test answers with html, or with the body fetched from the same URL.
            web.webChromeClient.onProgressChanged(pay.findViewById(R.id.wv1), 60)
            web.lastEvaluatedJavascriptCallback.onReceiveValue(html ?: URL(web.lastLoadedUrl).readText())
            return pay
        }
        val unpaid = pay() // the billing stand-in answers unpaid
        // Without a paid answer, the payment screen stays open.
        assertFalse(unpaid.isFinishing)
        Ui.tap(unpaid.findViewById(R.id.btnBack))
        // Back returns a result to the main screen, whose cart still holds the row and its Proceed
        // button.
        returnResult(unpaid, main)
        assertEquals(1, ShoppingCartItem.getAllItems(app).size)
        assertTrue(proceed.isShown)

        val paid = pay("<html><body>SuccessPaid</body></html>") // only a test may have the page answer paid
        // A page containing SuccessPaid ends the payment, so the cart is emptied and its empty
        // state shown.
        returnResult(paid, main)
        assertEquals(0, ShoppingCartItem.getAllItems(app).size)
        assertTrue(cart.findViewById<View>(R.id.llNoContents).isShown)
    }
}
