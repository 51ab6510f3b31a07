/*
 * Shows the app's settings screen: theme options, an online/offline mode switch, links to
 * information pages and device or account screens, and a vendor-code flow. The vendor flow is
 * strictly ordered. The dialog collects input, then checkVendorCode posts it and stores the
 * returned vendorId, and only then does applyVendorCode post again using the vendorId, vendorCode
 * and verificationCode fields. On success it saves the user, then restarts navigation at board
 * selection, course selection or the main screen. Theme colours are reapplied by setupTheme on
 * resume, on EventBus Int events and after a theme change. Change-device and delete-account
 * results wipe preferences and the database, then restart the app.
 */
package com.velriza.app.ui.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.AppUserItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.ui.activity.BoardSelectActivity
import com.velriza.app.ui.activity.ChangeDeviceActivity
import com.velriza.app.ui.activity.CourseSelectActivity
import com.velriza.app.ui.activity.DeleteMyAccountActivity
import com.velriza.app.ui.activity.DeviceInfoActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.ui.activity.ReportActivity
import com.velriza.app.ui.activity.WebActivity
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.SharedPrefUtils
import com.velriza.app.utils.ThemeUtils
import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Views are bound in onCreateView, so every method that touches the lateinit view fields assumes
 * onCreateView has already run.
 */
class HomeSettingsFragment : BaseFragment() {
    /**
     * Set only from the first element of a successful checkVendorCode response. It stays 0 until
     * then, and applyVendorCode is called right after it is set.
     */
    private var vendorId = 0
    /**
     * Both request codes are matched only in onActivityResult, and each leads to the same
     * clearDataAndRestart call when the result is RESULT_OK.
     */
    private val REQ_CHANGE_DEVICE: Int = 101
    private val REQ_DELETE_ACCOUNT: Int = 102
    /**
     * Copied from the dialog when Apply passes its check, and read later by applyVendorCode's
     * getParams. The value sent is therefore the one from the most recent Apply.
     */
    private var vendorCode: String = ""
    private var verificationCode: String = ""

    /**
     * Created in onCreateView and used by both network response handlers to parse
     * ServerResponseItem and AppUserItem JSON.
     */
    private lateinit var gson: Gson

    private lateinit var llMain: LinearLayout
    private lateinit var tvSettingLabel: TextView
    private lateinit var tvAccountSettingLabel: TextView
    private lateinit var tvContactUsLabel: TextView
    private lateinit var rlAutoTheme: RelativeLayout
    private lateinit var tvAutoThemeMode: TextView
    private lateinit var swAutoThemeMode: Switch
    private lateinit var tvAppTheme: TextView
    private lateinit var tvAbout: TextView
    private lateinit var tvDeviceInformation: TextView
    private lateinit var tvChangeDevice: TextView
    private lateinit var tvDeleteMyAccount: TextView
    private lateinit var tvReportABug: TextView
    private lateinit var tvFrequentlyAskedQuestions: TextView
    private lateinit var tvContactInformation: TextView
    private lateinit var rlAppMode: RelativeLayout
    private lateinit var tvAppMode: TextView
    private lateinit var swAppMode: Switch
    private lateinit var tvCheckPlayerUpdate: TextView
    private lateinit var tvApplyVendorCode: TextView

    companion object {
        /**
         * Attaches an empty Bundle, so arguments is non-null but carries no keys.
         */
        fun getInstance(): HomeSettingsFragment {
            val fragment = HomeSettingsFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * The order matters here: views are bound, initial switch states are set, and only then are
     * listeners attached. The initial isChecked assignments therefore do not fire the listeners
     * that write preferences.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home_settings, container, false)

        gson = Gson()

        llMain = view.findViewById(R.id.llMain)
        tvSettingLabel = view.findViewById(R.id.tvSettingLabel)
        tvAccountSettingLabel = view.findViewById(R.id.tvAccountSettingLabel)
        tvContactUsLabel = view.findViewById(R.id.tvContactUsLabel)
        rlAutoTheme = view.findViewById(R.id.rlAutoTheme)
        tvAutoThemeMode = view.findViewById(R.id.tvAutoThemeMode)
        swAutoThemeMode = view.findViewById(R.id.swAutoThemeMode)
        tvAppTheme = view.findViewById(R.id.tvAppTheme)
        tvAbout = view.findViewById(R.id.tvAbout)
        tvDeviceInformation = view.findViewById(R.id.tvDeviceInformation)
        tvChangeDevice = view.findViewById(R.id.tvChangeDevice)
        tvDeleteMyAccount = view.findViewById(R.id.tvDeleteMyAccount)
        tvReportABug = view.findViewById(R.id.tvReportABug)
        tvFrequentlyAskedQuestions = view.findViewById(R.id.tvFrequentlyAskedQuestions)
        tvContactInformation = view.findViewById(R.id.tvContactInformation)
        rlAppMode = view.findViewById(R.id.rlAppMode)
        swAppMode = view.findViewById(R.id.swAppMode)
        tvAppMode = view.findViewById(R.id.tvAppMode)
        tvCheckPlayerUpdate = view.findViewById(R.id.tvCheckPlayerUpdate)
        tvApplyVendorCode = view.findViewById(R.id.tvApplyVendorCode)

        // When auto theme is on, the manual theme entry is disabled. setupAppThemeOption later
        // turns that disabled state into grey text and no clicks.
        if (ThemeUtils.isAutoThemeModeEnabled(requireActivity())) {
            swAutoThemeMode.isChecked = true
            tvAppTheme.isEnabled = false
        } else {
            tvAppTheme.isEnabled = true
        }

        // Set before the listener at the next step is attached, so opening the screen never
        // rewrites the "isOnline" preference.
        swAppMode.isChecked = AppController.isAppModeOnline
        if (AppController.isAppModeOnline) {
            swAppMode.setText("Online")
        } else {
            swAppMode.setText("Offline")
        }

        swAppMode.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val prefs = SharedPrefUtils.getInstance(requireActivity())
                // The choice is persisted under "isOnline" and mirrored into
                // AppController.isAppModeOnline, which seeds the switch the next time this view is
                // created. If getInstance returns null, only the in-memory flag changes.
                prefs?.putToPreference("isOnline", isChecked)

                AppController.isAppModeOnline = isChecked

                if (isChecked) {
                    swAppMode.setText("Online")
                } else {
                    swAppMode.setText("Offline")
                }
            }
        })

        // Must run after tvAppTheme.isEnabled is decided above, because it reads that flag to pick
        // colours and clickability.
        setupAppThemeOption()
        initListeners()

        return view
    }

    private fun initListeners() {
        // Tapping the whole row toggles the switch, and that fires the switch's own listener
        // below. The row and the switch therefore share one code path.
        rlAutoTheme.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                swAutoThemeMode.isChecked = !swAutoThemeMode.isChecked
            }
        })

        swAutoThemeMode.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // The setting is persisted first, then the manual theme entry is enabled exactly
                // when auto mode is off. setupAppThemeOption then recolours the entry to match.
                // Example: switching auto on sets isEnabled false, so the entry turns grey and
                // stops taking clicks.
                ThemeUtils.setAutoThemeModeEnabled(requireActivity(), isChecked)

                tvAppTheme.isEnabled = !isChecked

                setupAppThemeOption()
            }
        })

        tvAppTheme.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showAppThemeDialog()
            }
        })

        // WebActivity receives a page title and URL as extras. The About, Contact Information and
        // FAQs entries all use this same pattern with different values.
        tvAbout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(requireActivity(), WebActivity::class.java).apply {
                    putExtra("title", "About")
                    putExtra("url", "http://www.learnportal.example/about.html")
                }
                startActivity(intent)
            }
        })

        // Started for a result. A RESULT_OK return is caught in onActivityResult and wipes local
        // data.
        tvChangeDevice.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(activity, ChangeDeviceActivity::class.java)
                startActivityForResult(intent, REQ_CHANGE_DEVICE)
            }
        })

        tvDeviceInformation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(activity, DeviceInfoActivity::class.java)
                startActivity(intent)
            }
        })

        tvContactInformation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(activity, WebActivity::class.java).apply {
                    putExtra("title", "Contact Information")
                    putExtra("url", "http://www.learnportal.example/contact.html")
                }
                startActivity(intent)
            }
        })

        // Delete-account uses its own request code, but onActivityResult treats its success the
        // same way as a device change.
        tvDeleteMyAccount.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(activity, DeleteMyAccountActivity::class.java)
                startActivityForResult(intent, REQ_DELETE_ACCOUNT)
            }
        })

        tvFrequentlyAskedQuestions.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(activity, WebActivity::class.java).apply {
                    putExtra("title", "FAQs")
                    putExtra("url", "http://www.learnportal.example/faqs.html")
                }
                startActivity(intent)
            }
        })

        tvReportABug.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(activity, ReportActivity::class.java).apply {
                    putExtra("content_id", -1)
                    putExtra("title", "Report a bug")
                }
                startActivity(intent)
            }
        })

        tvCheckPlayerUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens the store listing for the system WebView package through a market: URI.
                // FLAG_ACTIVITY_NEW_TASK lets the store app open in its own task.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    data = Uri.parse("market://details?id=com.google.android.webview&hl=en_IN")
                }
                startActivity(intent)
            }
        })

        tvApplyVendorCode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showVendorCodeDialog()
            }
        })
    }

    /**
     * The dialog is not cancelable, so back-press and outside taps do nothing and only Cancel or
     * Apply close it.
     */
    private fun showVendorCodeDialog() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_vendor_code)

        val etVendorName: EditText = dialog.findViewById(R.id.etVendorName)
        val etVendorCode: EditText = dialog.findViewById(R.id.etVendorCode)
        val etVerificationCode: EditText = dialog.findViewById(R.id.etVerificationCode)
        val btnCancel: TextView = dialog.findViewById(R.id.btnCancel)
        val btnApply: TextView = dialog.findViewById(R.id.btnApply)

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })

        btnApply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // trim with it <= ' ' removes spaces and control characters from both ends. Only
                // name and code are required here; an empty verification code passes this check
                // and is caught later in checkVendorCode, which alerts instead of sending.
                if (etVendorName.text.toString().trim { it <= ' ' } != "" &&
                    etVendorCode.text.toString().trim { it <= ' ' } != ""
                ) {
                    // The request runs asynchronously. vendorCode and verificationCode are
                    // assigned straight after this call, and Volley delivers the response later on
                    // the main thread, so both fields hold these values before applyVendorCode
                    // reads them.
                    checkVendorCode(
                        etVendorName.text.toString(),
                        etVendorCode.text.toString(),
                        etVerificationCode.text.toString()
                    )
                    vendorCode = etVendorCode.text.toString()
                    verificationCode = etVerificationCode.text.toString()

                    // The dialog closes on both paths, so after an error alert the user must
                    // reopen it and type the values again.
                    dialog.dismiss()
                } else {
                    AppUtils.showAlert(
                        requireActivity(),
                        "Error",
                        "Please enter vendor name, vendor code and verification code to proceed.",
                        false
                    )

                    dialog.dismiss()
                }
            }
        })

        dialog.show()
    }

    /**
     * The server is contacted only if all three values are non-blank after trimming; otherwise the
     * same alert as the dialog is shown. A success hands off to applyVendorCode through the
     * vendorId field.
     */
    private fun checkVendorCode(vendorName: String, vendorCode: String, verificationCode: String) {
        if (vendorName.trim { it <= ' ' } != "" &&
            vendorCode.trim { it <= ' ' } != "" &&
            verificationCode.trim { it <= ' ' } != "") {

            // Both handlers hide this progress before their isAdded check, so the spinner closes
            // even when the result is then ignored.
            val progressDialog = AppUtils.showProgress(activity)

            val handler = object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    AppUtils.hideProgress(progressDialog)
                    // An answer that comes after this screen is gone has nowhere to show.
                    if (!isAdded) return

                    try {
                        val serverResponse = gson.fromJson(response, ServerResponseItem::class.java)

                        // Comparing with == true treats a missing or null success as failure,
                        // which shows the server's message.
                        if (serverResponse.success == true) {
                            serverResponse.data?.let {
                                // Only the first element of data is used, and its "id" is read as
                                // an Int. An empty array, a missing id or a non-numeric id throws,
                                // and the catch below shows the fixed invalid-details alert.
                                val idElement = it[0].asJsonObject.get("id")
                                vendorId = idElement.asInt
                                applyVendorCode()
                            }
                        } else {
                            AppUtils.showAlert(requireActivity(), "Error", serverResponse.message, false)
                        }
                    } catch (e: Exception) {
                        AppUtils.showAlert(requireActivity(), "Error", "Invalid Vendor details!", false)
                    }
                }
            }

            val errorHandler = object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    AppUtils.hideProgress(progressDialog)
                    if (!isAdded) return

                    AppUtils.showAlert(requireActivity(), "Error", error.message, false)
                }
            }

            // A form POST. Volley calls getParams when it builds the body, and the map holds the
            // three arguments exactly as typed, untrimmed.
            val signUpRequest = object : StringRequest(
                Request.Method.POST,
                "https://www.learnportal.example/education_app/api/checkVendorCode.php",
                handler,
                errorHandler
            ) {
                override fun getParams(): MutableMap<String, String> {
                    val map = HashMap<String, String>()

                    map.put("vendor_name", vendorName)
                    map.put("vendor_code", vendorCode)
                    map.put("verification_code", verificationCode)

                    return map
                }
            }

            // Adding request to request queue
            AppController.instance?.addToRequestQueue(signUpRequest)
        } else {
            AppUtils.showAlert(
                requireActivity(),
                "Error",
                "Please enter vendor name, vendor code and verification code to proceed.",
                false
            )
        }
    }

    /**
     * Must run only after checkVendorCode has set vendorId. Its result replaces the whole task
     * with the next screen, or shows an error alert.
     */
    private fun applyVendorCode() {
        val progressDialog = AppUtils.showProgress(activity)

        val handler = object : Response.Listener<String> {
            override fun onResponse(response: String?) {
                AppUtils.hideProgress(progressDialog)
                if (!isAdded) return

                try {
                    val serverResponse = gson.fromJson(response, ServerResponseItem::class.java)

                    if (serverResponse.success == true) {
                        serverResponse.data?.let {
                            // data is parsed again, this time as an array of AppUserItem, and only
                            // element 0 is kept. An empty array makes get(0) throw, and the catch
                            // shows that exception's message.
                            val userList: List<AppUserItem> = gson.fromJson(serverResponse.data, Array<AppUserItem>::class.java).toList()

                            val prefs = SharedPrefUtils.getInstance(requireActivity())
                            // The saved user id and mobile number become the logged-in user's
                            // identity for later screens.
                            prefs?.putToPreference("LOGIN_USER_ID", userList.get(0).id)

                            val prefs3 = SharedPrefUtils.getInstance(requireActivity())
                            prefs3?.putToPreference("LOGIN_USER_MOBILE_NUMBER", userList.get(0).mobileNumber)

                            val prefs1 = SharedPrefUtils.getInstance(requireActivity())

                            var intent: Intent

                            // Navigation picks the first unfinished setup step, with 0 meaning
                            // unset. Example: board 5 and course 0 opens CourseSelectActivity, and
                            // board 5 with course 7 opens MainActivity.
                            if (prefs1?.getIntegerFromPreference("LOGIN_USER_LAST_BOARD_ID", 0) == 0) {
                                intent = Intent(requireActivity(), BoardSelectActivity::class.java)
                            } else {
                                val prefs2 = SharedPrefUtils.getInstance(requireActivity())

                                if (prefs2?.getIntegerFromPreference("LOGIN_USER_LAST_COURSE_ID", 0) == 0) {
                                    intent = Intent(requireActivity(), CourseSelectActivity::class.java)
                                } else {
                                    intent = Intent(requireActivity(), MainActivity::class.java)
                                }
                            }

                            // CLEAR_TASK combined with NEW_TASK makes the chosen screen the only
                            // activity in the task, so back cannot return to these settings.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        } ?: throw VolleyError(serverResponse.message)
                    } else {
                        throw VolleyError(serverResponse.message)
                    }
                } catch (e: Exception) {
                    // e.message can be null, for example from an exception thrown without a
                    // message. That null is passed to showAlert as it is.
                    AppUtils.showAlert(requireActivity(), "Error", e.message, false)
                }
            }
        }

        val errorHandler = object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                AppUtils.hideProgress(progressDialog)
                if (!isAdded) return

                AppUtils.showAlert(requireActivity(), "Error", error.message, false)
            }
        }

        val signUpRequest = object : StringRequest(
            Request.Method.POST,
            "https://www.learnportal.example/education_app/api/applyVendorCode.php",
            handler,
            errorHandler
        ) {
            override fun getParams(): MutableMap<String, String> {
                val map = HashMap<String, String>()

                // These values are read when Volley builds the body, not when the request is
                // created. vendorId, vendorCode and verificationCode therefore reflect the last
                // check and the last Apply.
                map.put("id", "" + AppUtils.getUserId(requireActivity()))
                map.put("vendor_id", "" + vendorId)
                map.put("code", "" + vendorCode)
                map.put("verification_code", "" + verificationCode)
                map.put("device_uuid", AppUtils.getDeviceUUID(requireActivity()) ?: "")
                map.put("device_imei", AppUtils.getDeviceName() ?: "")

                return map
            }
        }

        // Adding request to request queue
        AppController.instance?.addToRequestQueue(signUpRequest)
    }

    /**
     * Deletes every preference held through SharedPrefUtils, including LOGIN_USER_ID, the mobile
     * number and the stored board and course ids.
     */
    private fun signOut() {
        val prefs = SharedPrefUtils.getInstance(requireActivity())
        prefs?.deleteAllPrefs()
    }

    /**
     * Light mode calls setTheme with true and dark mode with false. Each then recolours this
     * fragment and the host activity before closing.
     */
    private fun showAppThemeDialog() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_dialog_app_theme_select)

        val btnCancel: TextView = dialog.findViewById(R.id.btnCancel)
        val tvLightMode: TextView = dialog.findViewById(R.id.tvLightMode)
        val tvDarkMode: TextView = dialog.findViewById(R.id.tvDarkMode)

        tvLightMode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ThemeUtils.setTheme(requireActivity(), true)
                setupTheme()

                // The cast assumes the fragment is hosted by MainActivity; any other host makes it
                // throw ClassCastException.
                val activity = requireActivity() as MainActivity

                activity?.let {
                    it.setupTheme()
                }

                dialog.dismiss()
            }
        })

        tvDarkMode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ThemeUtils.setTheme(requireActivity(), false)
                setupTheme()

                val activity = requireActivity() as MainActivity

                activity?.let {
                    it.setupTheme()
                }

                dialog.dismiss()
            }
        })

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Events reach this fragment between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Any Int event posted to the default EventBus, or a null one, triggers a recolour.
     * Registration is limited to onStart through onStop, and the isAdded check skips work once
     * detached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Int?) {
        if (isAdded) {
            requireActivity().runOnUiThread {
                setupTheme()
            }
        }
    }

    /**
     * Recolouring on every resume picks up theme changes made while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        setupTheme()
    }

    /**
     * A disabled entry gets the same grey resource for both arguments and also loses clickability.
     * That stops the click listener that opens the theme dialog.
     */
    private fun setupAppThemeOption() {
        if (tvAppTheme.isEnabled) {
            ThemeUtils.changeTextColor(requireActivity(), tvAppTheme, R.color.textColorLight, R.color.textColorDark)
            tvAppTheme.isClickable = true
        } else {
            ThemeUtils.changeTextColor(requireActivity(), tvAppTheme, R.color.textColorGray, R.color.textColorGray)
            tvAppTheme.isClickable = false
        }
    }

    /**
     * Each ThemeUtils call is given two resources, and ThemeUtils picks between them. Every themed
     * view on the screen must be listed here, or it keeps its old colour after a theme change.
     */
    private fun setupTheme() {
        ThemeUtils.changeBackgroundResource(
            requireActivity(),
            llMain,
            R.drawable.rounded_background,
            R.drawable.rounded_background_dark
        )

        ThemeUtils.changeTextColor(requireActivity(), tvSettingLabel, R.color.colorPrimaryDark, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvAccountSettingLabel, R.color.colorPrimaryDark, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvContactUsLabel, R.color.colorPrimaryDark, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvAutoThemeMode, R.color.textColorLight, R.color.textColorDark)

        // Mirrors the colour choice in setupAppThemeOption but leaves clickability alone, so a
        // recolour never re-enables a disabled entry.
        if (tvAppTheme.isEnabled) {
            ThemeUtils.changeTextColor(requireActivity(), tvAppTheme, R.color.textColorLight, R.color.textColorDark)
        } else {
            ThemeUtils.changeTextColor(requireActivity(), tvAppTheme, R.color.textColorGray, R.color.textColorGray)
        }

        ThemeUtils.changeTextColor(requireActivity(), tvAbout, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvDeviceInformation, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvChangeDevice, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvDeleteMyAccount, R.color.textColorRed, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvReportABug, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvContactInformation, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), swAppMode, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvAppMode, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvApplyVendorCode, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvCheckPlayerUpdate, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(requireActivity(), tvFrequentlyAskedQuestions, R.color.textColorLight, R.color.textColorDark)
    }

    private fun setDarkAppTheme() {

    }

    private fun setLightAppTheme() {

    }

    /**
     * Only RESULT_OK triggers a reset. A cancelled or failed change-device or delete-account
     * screen leaves all local data in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CHANGE_DEVICE) {
                clearDataAndRestart()
            } else if (requestCode == REQ_DELETE_ACCOUNT) {
                clearDataAndRestart()
            }
        }
    }

    /**
     * Preferences are wiped first, then the local database named "EducationApp" is deleted. The
     * restart is delayed so both steps finish before the app relaunches.
     */
    private fun clearDataAndRestart() {
        signOut()

        requireActivity().deleteDatabase("EducationApp")

        // Handler() binds to the calling thread's looper, which is the main thread here, so the
        // restart runs on the UI thread after 1000 ms.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                AppUtils.restartApp(requireActivity())
            }
        }, 1_000L)
    }
}
