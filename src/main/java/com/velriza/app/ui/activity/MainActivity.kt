/*
 * Hosts the app's four bottom-navigation tabs, swapping each tab's fragment into one container,
 * and drives the start-up checks around them. On create it fetches the user profile, registers the
 * push token and, when launched with a "new_purchase" extra, opens the purchase screen, whose OK
 * result switches to the cart tab. The profile response fills the shared profile fields on
 * AppController and then calls showProfileCompletionDialog, which either shows a create-profile
 * prompt in the shared incDialog overlay or falls through to getAppVersion, which may show an
 * update prompt. onResume runs that chain again, but on the learn tab a saved, non-empty cart
 * shows a cart reminder instead. Event-bus messages are received only between onResume and
 * onPause, and every network call is skipped in offline mode or without a network.
 */
package com.velriza.app.ui.activity

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.airbnb.lottie.LottieAnimationView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.custom.TypeWriterTextView
import com.velriza.app.listener.OnDialogInteractionListener
import com.velriza.app.modal.AppUpdateItem
import com.velriza.app.modal.AppUserProfileItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.ui.fragment.HomeCartFragment
import com.velriza.app.ui.fragment.HomeLearnFragment
import com.velriza.app.ui.fragment.HomeScoresFragment
import com.velriza.app.ui.fragment.HomeSettingsFragment
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.DialogUtils
import com.velriza.app.utils.NetworkUtils
import com.velriza.app.utils.SharedPrefUtils
import com.velriza.app.utils.ThemeUtils
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements PurchaseCourse so the learn fragment can ask this activity to switch to the cart tab
 * after a purchase.
 */
class MainActivity : AppCompatActivity(), HomeLearnFragment.PurchaseCourse {
    private lateinit var navigation: BottomNavigationView
    /**
     * Each tab field holds the instance from getInstance the last time that tab was selected and
     * stays null until then, so calls through these fields in the profile response or onResume do
     * nothing before the tab has been opened.
     */
    private var homeLearnFragment: HomeLearnFragment? = null
    private var homeCartFragment: HomeCartFragment? = null
    private var homeScoresFragment: HomeScoresFragment? = null
    private var homeSettingsFragment: HomeSettingsFragment? = null
    private lateinit var gson: Gson

    /**
     * Set true by both the success and the error listener of getProfileEntry; until then
     * showProfileCompletionDialog never prompts, so an onResume that runs before the response
     * cannot prompt for a profile that is not known yet.
     */
    private var profileResponseReceived = false
    /**
     * One overlay view shared by every prompt here; each prompt sets its own animation and
     * message, so the last one shown wins.
     */
    private lateinit var incDialog: View

    /**
     * Returning true marks the item as selected, and false for an unknown id leaves the selection
     * as it was. Assigning navigation.selectedItemId elsewhere in this class goes through this
     * listener, which is how the code switches tabs.
     */
    private val mOnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_learn -> {
                    homeLearnFragment = HomeLearnFragment.getInstance()
                    homeLearnFragment?.let { loadFragment(it) }
                    return true
                }
                R.id.navigation_scores -> {
                    homeScoresFragment = HomeScoresFragment.getInstance()
                    homeScoresFragment?.let { loadFragment(it) }
                    return true
                }
                R.id.navigation_cart -> {
                    homeCartFragment = HomeCartFragment.getInstance()
                    homeCartFragment?.let { loadFragment(it) }
                    return true
                }
                R.id.navigation_settings -> {
                    homeSettingsFragment = HomeSettingsFragment.getInstance()
                    homeSettingsFragment?.let { loadFragment(it) }
                    return true
                }
            }
            return false
        }
    }

    companion object {
        /**
         * Request code that onActivityResult checks to recognise the return from the purchase
         * screen.
         */
        const val REQ_PURCHASE = 101
    }

    /**
     * Prompts for profile creation only when the profile response has arrived, the username is
     * blank and profileSaved is not 1; otherwise it checks the app version. For example, with a
     * response received, name "" and profileSaved 0, a hidden overlay and online mode, the prompt
     * is shown and no version check runs on that call.
     */
    private fun showProfileCompletionDialog() {
        if (!profileResponseReceived || AppController.profileUsername.isNotBlank() || AppController.profileSaved == 1) {
            getAppVersion()
            return
        }
        // A visible overlay means another prompt is already on screen, so it is left alone and
        // only the version check runs.
        if(incDialog.visibility == View.GONE) {
            if(AppController.isAppModeOnline && NetworkUtils.isNetworkAvailable(this)) {
                incDialog.visibility = View.VISIBLE
                val lvCharacter = incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter)
                lvCharacter.setAnimation("super_hero_charging.json")
                DialogUtils.showDialogBox(
                    incDialog,
                    getString(R.string.dialog_mobiman_into),
                    false,
                    object : OnDialogInteractionListener {
                        override fun onPositiveAction(view: View) {
                            val intent = Intent(this@MainActivity, CreateProfileActivity::class.java)
                            startActivity(intent)
                        }

                        override fun onNegativeAction(view: View) {

                        }
                    }
                )
            } else {
                // In offline mode the positive action of this message finishes the activity,
                // because the profile cannot be completed without the server.
                showErrorInfo("Oops! Please connect to internet and run the app in online mode to complete setup")
            }
        } else {
            getAppVersion()
        }
    }

    /**
     * Shows an error message in the shared overlay; its positive action closes the activity, and
     * the negative action does nothing.
     */
    private fun showErrorInfo(error: String) {
        val lvCharacter = incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter)
        incDialog.visibility = View.VISIBLE
        lvCharacter.setAnimation("monk_error.json")
        lvCharacter.playAnimation()
        DialogUtils.showDialogBox(incDialog, error, false, object : OnDialogInteractionListener {
            override fun onPositiveAction(view: View) {
                finish()
            }

            override fun onNegativeAction(view: View) {

            }
        })
    }

    /**
     * Offers the store listing of this package through the shared overlay; declining does nothing.
     */
    private fun showAppUpdateDialog() {
        incDialog.visibility = View.VISIBLE
        val lvCharacter = incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter)
        lvCharacter.setAnimation("super_hero_charging.json")
        DialogUtils.showDialogBox(incDialog, getString(R.string.dialog_app_update), false, object : OnDialogInteractionListener {
            override fun onPositiveAction(view: View) {
                val appPackageName = packageName
                // The market scheme opens the store app if one is installed; when no activity can
                // handle it, ActivityNotFoundException is caught and the same listing opens as a
                // web page instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }

            override fun onNegativeAction(view: View) {

            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE stops screenshots and screen recording of this window and blanks it in the
        // recent-apps view.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        AppUtils.checkPermissions(this)

        gson = GsonBuilder().create()

        navigation = findViewById(R.id.navigation)
        incDialog = findViewById(R.id.incDialog)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // This must come after the listener is attached, since the assignment fires that listener
        // and loads the learn fragment.
        navigation.selectedItemId = R.id.navigation_learn
        getProfileEntry()
        setupTheme()

        // Forwards a pending purchase with content_id defaulting to 0, an empty coupon and zero
        // discounts; the result comes back to onActivityResult under REQ_PURCHASE.
        if(intent.hasExtra("new_purchase")) {
            val coursePurchaseActivityIntent: Intent = Intent(this, CoursePurchaseActivity::class.java)
            coursePurchaseActivityIntent.putExtra("content_id", intent.getIntExtra("content_id", 0))
            coursePurchaseActivityIntent.putExtra("coupon_code", "")
            coursePurchaseActivityIntent.putExtra("coupon_discount", 0.0)
            coursePurchaseActivityIntent.putExtra("incremental_discount", 0.0)
            startActivityForResult(coursePurchaseActivityIntent, REQ_PURCHASE)
        }

        updateFCM()
    }

    /**
     * The success listener is tied to this activity, so it is dropped when the activity stops, and
     * the token is sent only if it arrives while the activity is still active.
     */
    private fun updateFCM() {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnSuccessListener(this, object: OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(instanceIdResult: InstanceIdResult?) {
                val token = instanceIdResult?.token
                sendRegistrationToServer(token!!)
            }
        })
    }

    /**
     * The progress dialog is hidden on every exit: on the user-id check, on a response and on an
     * error. A user id of 0 means there is no account to query, so nothing is sent.
     */
    private fun getAppVersion() {
        if(!AppController.isAppModeOnline || !NetworkUtils.isNetworkAvailable(this)) {
            return
        }
        val progressDialog: ProgressDialog = AppUtils.showProgress(this@MainActivity)
        if(AppUtils.getUserId(applicationContext) == 0) {
            AppUtils.hideProgress(progressDialog)
            return
        }
        val stringRequest: StringRequest = object: StringRequest(
            Method.POST,
            "https://www.eduhub.example/education_app/api/getAppVersion.php",
            Response.Listener<String> { response ->
                AppUtils.hideProgress(progressDialog)
                try {
                    val serverResponse: ServerResponseItem = gson.fromJson(
                        response,
                        ServerResponseItem::class.java
                    )
                    // The data field is parsed a second time, so the server sends it as JSON text
                    // holding an array; any parse failure lands in the catch below and no prompt
                    // appears.
                    if(serverResponse.success == true && serverResponse.data != null) {
                        val appVersionArray: Array<AppUpdateItem> = gson.fromJson(serverResponse.data, Array<AppUpdateItem>::class.java)
                        val appVersions = appVersionArray.toList()
                        // Only the first entry is compared; versionCode goes through toInt, so a
                        // non-numeric value throws and is swallowed by the catch.
                        if(appVersions.isNotEmpty()) {
                            // Server reports a newer version than this build
                            if(20 < appVersions[0].versionCode.toInt()) {
                                showAppUpdateDialog()
                                return@Listener
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                AppUtils.hideProgress(progressDialog)
                error.printStackTrace()
            }

        ) {
            // Volley calls this when it builds the body, so the user id is read at send time and
            // posted as the form field id.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val userId = AppUtils.getUserId(this@MainActivity)
                params["id"] = "$userId"
                return params
            }
        }

        AppController.instance?.addToRequestQueue(stringRequest)

    }



    /**
     * Posts the user id and the push token; a successful reply is not read, and a failed one shows
     * a retry alert. Like getAppVersion, it sends nothing offline or when the user id is 0.
     */
    private fun sendRegistrationToServer(token: String){
        if(!AppController.isAppModeOnline || !NetworkUtils.isNetworkAvailable(this)) {
            return
        }
        val progressDialog: ProgressDialog = AppUtils.showProgress(this@MainActivity)
            if(AppUtils.getUserId(applicationContext) == 0) {
                AppUtils.hideProgress(progressDialog)
                return
            }
        val stringRequest: StringRequest = object: StringRequest(
            Method.POST,
            "https://www.eduhub.example/education_app/api/updateFCMId.php",
            Response.Listener<String> { response ->
                AppUtils.hideProgress(progressDialog)
            },
            Response.ErrorListener { error ->
                AppUtils.hideProgress(progressDialog)
                AppUtils.showAlert(this@MainActivity, "Error", "Please try again", false)
                error.printStackTrace()
            }

        ) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val userId = AppUtils.getUserId(this@MainActivity)
                params["id"] = "$userId"
                params["fcm_id"] = "$token"
                return params
            }
        }

        AppController.instance?.addToRequestQueue(stringRequest)

    }

    /**
     * replace removes whatever fragment the container held, and nothing is added to the back
     * stack, so onBackPressed alone decides what back does.
     */
    private fun loadFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit()
    }

    /**
     * Posts the auth params and, on success, stores the first profile returned; a success with
     * null data or an empty list opens the profile intro screen instead.
     */
    private fun getProfileEntry() {
        if(!AppController.isAppModeOnline || !NetworkUtils.isNetworkAvailable(this)) {
            return
        }
        val progressDialog: ProgressDialog = AppUtils.showProgress(this@MainActivity)
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            "https://www.eduhub.example/education_app/api/getAppUserProfile.php",
            Response.Listener<String> { response ->
                profileResponseReceived = true
                AppUtils.hideProgress(progressDialog)

                // The completion dialog check runs after every outcome of the profile parsing
                run loadProfile@{
                    try {
                        val serverResponse: ServerResponseItem = gson.fromJson(
                            response,
                            ServerResponseItem::class.java
                        )
                        // The return@loadProfile exits only the run block, not the response
                        // listener.
                        if (serverResponse.success == true) {
                            if (serverResponse.data == null) {
                                val createProfileIntroIntent = Intent(
                                    this@MainActivity,
                                    CreateProfileIntroActivity::class.java
                                )
                                startActivity(createProfileIntroIntent)
                                return@loadProfile
                            }
                            val profileListArray: Array<AppUserProfileItem> = gson.fromJson(
                                serverResponse.data,
                                Array<AppUserProfileItem>::class.java
                            )
                            val profiles: List<AppUserProfileItem> = profileListArray.toList()
                            if (profiles.isEmpty()) {
                                val createProfileIntroIntent = Intent(
                                    this@MainActivity,
                                    CreateProfileIntroActivity::class.java
                                )
                                startActivity(createProfileIntroIntent)
                                return@loadProfile
                            }
                            // Null name, contact and email are stored as empty strings, which is
                            // what makes a blank username mean that no profile exists in
                            // showProfileCompletionDialog.
                            AppController.appUserProfileItem = profiles[0]
                            AppController.profileUsername = AppController.appUserProfileItem.name ?: ""
                            AppController.profileUserAge = AppController.appUserProfileItem.age
                            AppController.profileUserContact = AppController.appUserProfileItem.contact ?: ""
                            AppController.profileEmail = AppController.appUserProfileItem.email ?: ""
                            // Each fragment update has its own try, so a failure in the scores
                            // fragment still lets the learn goal be set.
                            try {
                                homeScoresFragment?.setStudentName(AppController.appUserProfileItem.name ?: "")
                            } catch (e: Exception) {

                            }
                            try {
                                homeLearnFragment?.setGoal(AppController.appUserProfileItem.dailyTaskTarget)
                            } catch (e: Exception) {

                            }
                        } else {
                            // A non-success reply is thrown so that it goes through the same catch
                            // as the parse errors.
                            throw VolleyError(serverResponse.message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                showProfileCompletionDialog()
            },
            Response.ErrorListener { error ->
                profileResponseReceived = true
                // The error path sets the flag but does not prompt; the next onResume calls
                // showProfileCompletionDialog, and with the username still blank it may prompt
                // then.
                AppUtils.hideProgress(progressDialog)
            }
        ) {
            override fun getParams(): Map<String, String> {
                // The auth params are copied into a new HashMap for the request body.
                return HashMap(AppUtils.getAuthParams(this@MainActivity))
            }
        }

        AppController.instance?.addToRequestQueue(stringRequest)
    }

    /**
     * On the learn tab, back first closes the open panels and only then leaves the activity; on
     * any other tab it returns to the learn tab.
     */
    override fun onBackPressed() {
        if(navigation.selectedItemId == R.id.navigation_learn) {
            if(homeLearnFragment != null && homeLearnFragment?.isShowingPanels == true) {
                homeLearnFragment?.hideAllPanels()
                return
            }
            super.onBackPressed()
        } else {
            navigation.selectedItemId = R.id.navigation_learn
        }
    }

    /**
     * Registration here is paired with unregister in onPause. Keeping that pairing matters,
     * because registering the same subscriber twice on EventBus throws.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        setupTheme()
        homeLearnFragment?.refreshSubjects()
        showProfileCompletionDialog()
        // On the learn tab, a non-empty saved cart shows the reminder and returns early, so the
        // version check at the end is skipped on that resume.
        if(navigation.selectedItemId == R.id.navigation_learn) {
            val shoppingCartItems = ShoppingCartItem.getAllItems(this)
            if(shoppingCartItems != null && shoppingCartItems.isNotEmpty()) {
                incDialog.visibility = View.VISIBLE
                val lvCharacter = incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter)
                lvCharacter.setAnimation("little_girl_jumping_loader.json")
                val message = getString(R.string.dialog_pending_cart_intro)
                DialogUtils.showDialogBox(
                    incDialog,
                    message,
                    true,
                    object : OnDialogInteractionListener {
                        override fun onPositiveAction(view: View) {
                            navigation.selectedItemId = R.id.navigation_cart
                        }

                        override fun onNegativeAction(view: View) {

                        }
                    }
                )
                return
            }
            getAppVersion()
        } else {
            getAppVersion()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the typewriter text in the overlay so that it does not keep running while the
        // activity is paused.
        incDialog.findViewById<TypeWriterTextView>(R.id.twTvMessage).apply {
            this.cancel(true)
        }
        EventBus.getDefault().unregister(this)
    }

    /**
     * EventBus picks the subscriber by event type: an Int or null event reapplies the theme, and a
     * String event is shown as a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(key: Int?) {
        setupTheme()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(key: String) {
        showSnackbar(key)
    }

    private fun showSnackbar(message: String) {
        val snackBar = Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_LONG)
        // Above the bottom navigation, which would otherwise cover it and its action.
        snackBar.setAnchorView(navigation)
        // Messages containing "Offline" get an action that switches the app back to online mode.
        if(message.contains("Offline")) {
            snackBar.setAction("Go Online", MyOnlineListener())
        }
        snackBar.show()
    }

    override fun onCoursePurchased() {
        navigation.selectedItemId = R.id.navigation_cart
    }

    /**
     * A nested class, not an inner one, so it keeps no reference to the activity. It saves
     * isOnline as true in the preferences and sets the in-memory flag, but requests already
     * skipped are not run again.
     */
    class MyOnlineListener: View.OnClickListener {
        override fun onClick(v: View) {
            AppController.instance?.getApplicationContext()?.let {
                SharedPrefUtils.getInstance(it)?.putToPreference("isOnline", true)
            }
            AppController.isAppModeOnline = true
        }
    }

    /**
     * Called from onCreate, from onResume and from theme events, so the navigation bar follows
     * theme changes made while this activity is paused.
     */
    fun setupTheme() {
        ThemeUtils.changeBackgroundResource(this, navigation, R.color.white, R.color.textColorGray)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the purchase screen switches to the cart tab; any other result
        // leaves the current tab unchanged.
        if(resultCode == RESULT_OK && requestCode == REQ_PURCHASE) {
            navigation.selectedItemId = R.id.navigation_cart
        }
    }

}
