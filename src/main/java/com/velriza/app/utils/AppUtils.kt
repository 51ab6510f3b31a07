package com.velriza.app.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import android.util.Patterns
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.AchievementBadgeItem
import com.velriza.app.ui.activity.SplashActivity
import java.io.File
import java.util.UUID
import kotlin.math.roundToInt

object AppUtils {
    private const val DEVICE_UUID = "DEVICE_UUID"
    private const val REQUEST_PERMISSIONS = 1

    /**
     * Creates, shows and returns a non-cancelable progress dialog; pass it to [hideProgress].
     */
    fun showProgress(context: Context?): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        progressDialog.setMessage("Please wait...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        return progressDialog
    }

    /**
     * Safe to call more than once; only a showing dialog is dismissed.
     */
    fun hideProgress(progressDialog: ProgressDialog?) {
        if (progressDialog != null && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * The registered user's id, or 0 when nobody is registered.
     */
    fun getUserId(context: Context): Int {
        return SharedPrefUtils.getInstance(context)?.getIntegerFromPreference(AppController.LOGIN_USER_ID, 0) ?: 0
    }

    fun getMobileNumber(context: Context): String? {
        return SharedPrefUtils.getInstance(context)?.getStringFromPreference(AppController.LOGIN_USER_MOBILE_NUMBER, null)
    }

    /**
     * Shows an alert with an OK button; with [finishActivity] set, OK also finishes [activity].
     */
    fun showAlert(activity: Activity, title: String, message: String?, finishActivity: Boolean) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
            if (finishActivity) {
                activity.finish()
            }
        }
        builder.create().show()
    }

    /**
     * Form fields that identify the user and the device on every request. Callers copy the map and
     * add their own fields on top.
     */
    fun getAuthParams(context: Context): Map<String, String> {
        return mapOf(
            "user_id" to getUserId(context).toString(),
            "uuid" to (getDeviceUUID(context) ?: "")
        )
    }

    /**
     * Loads a remote image into [imageView] through the app's request queue. A null or blank url
     * leaves the view as it is.
     */
    fun loadImage(context: Context?, url: String?, imageView: ImageView) {
        if (url.isNullOrBlank()) {
            return
        }
        val request = ImageRequest(
            url,
            Response.Listener<Bitmap> { bitmap -> imageView.setImageBitmap(bitmap) },
            0,
            0,
            ImageView.ScaleType.CENTER_INSIDE,
            Bitmap.Config.ARGB_8888,
            Response.ErrorListener { error -> error.printStackTrace() }
        )
        AppController.instance?.addToRequestQueue(request)
    }

    fun setupGridRecyclerView(context: Context?, adapter: RecyclerView.Adapter<*>?, recyclerView: RecyclerView, spanCount: Int) {
        recyclerView.layoutManager = GridLayoutManager(context, spanCount)
        recyclerView.adapter = adapter
    }

    /**
     * [isVertical] picks a vertical list when true and a horizontal one when false.
     */
    fun setupLinearRecyclerView(context: Context, adapter: RecyclerView.Adapter<*>, recyclerView: RecyclerView, isVertical: Boolean) {
        val orientation = if (isVertical) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = LinearLayoutManager(context, orientation, false)
        recyclerView.adapter = adapter
    }

    fun convertDpToPixel(dp: Float, context: Context): Int {
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    fun convertPixelsToDp(px: Float, context: Context): Int {
        return (px / context.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G960F"; the manufacturer is not repeated when the
     * model already starts with it.
     */
    fun getDeviceName(): String? {
        val manufacturer: String = Build.MANUFACTURER ?: ""
        val model: String = Build.MODEL ?: ""
        return if (model.startsWith(manufacturer, ignoreCase = true)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    private fun capitalize(text: String): String {
        return text.replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * ANDROID_ID, which survives the app's clear-data restart; where the platform gives none, a
     * UUID generated once and kept in the preferences.
     */
    fun getDeviceUUID(context: Context): String? {
        val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) {
            return androidId
        }
        val prefs = SharedPrefUtils.getInstance(context)
        var uuid = prefs?.getStringFromPreference(DEVICE_UUID, null)
        if (uuid.isNullOrBlank()) {
            uuid = UUID.randomUUID().toString()
            prefs?.putToPreference(DEVICE_UUID, uuid)
        }
        return uuid
    }

    fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun getTimIntroduced(context: Context): Boolean {
        return SharedPrefUtils.getInstance(context)?.getBoolFromPreference(AppController.TIM_INTRODUCED, false) ?: false
    }

    fun setTimIntroduced(context: Context) {
        SharedPrefUtils.getInstance(context)?.putToPreference(AppController.TIM_INTRODUCED, true)
    }

    /**
     * Relaunches the app from SplashActivity in a fresh task and closes every screen of this one.
     */
    fun restartApp(activity: Activity) {
        val intent = Intent(activity, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finishAffinity()
    }

    /**
     * The badge ladder in ascending score order, the same badges HomeScoresFragment shows.
     */
    fun getAllAchievementBadges(): ArrayList<AchievementBadgeItem> {
        val achievementBadgeItems = arrayListOf<AchievementBadgeItem>()
        achievementBadgeItems.add(AchievementBadgeItem(R.drawable.badge1, "Newbie", 1, 10))
        achievementBadgeItems.add(AchievementBadgeItem(R.drawable.badge2, "Beginner", 2, 20))
        achievementBadgeItems.add(AchievementBadgeItem(R.drawable.badge3, "Talented", 3, 30))
        achievementBadgeItems.add(AchievementBadgeItem(R.drawable.badge4, "Intermediate", 4, 40))
        achievementBadgeItems.add(AchievementBadgeItem(R.drawable.badge5, "Proficient", 5, 50))
        achievementBadgeItems.add(AchievementBadgeItem(R.drawable.badge6, "Experienced", 6, 60))
        achievementBadgeItems.add(AchievementBadgeItem(R.drawable.badge7, "Advanced", 7, 70))
        achievementBadgeItems.add(AchievementBadgeItem(R.drawable.badge8, "Expert", 8, 80))
        return achievementBadgeItems
    }

    fun deleteFolder(folder: File) {
        folder.deleteRecursively()
    }

    /**
     * Asks for the storage permissions that the content downloads under /EducationApp need.
     */
    fun checkPermissions(activity: Activity) {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_PERMISSIONS)
        }
    }
}
