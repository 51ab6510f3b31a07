/*
 * Sets up app-wide state when the process starts and reacts to the whole app moving between
 * foreground and background. onCreate stores the application context and instance in the companion
 * object, applies the theme, starts a light-sensor listener that can flip the theme, reads the
 * saved online/offline choice, schedules a repeating connectivity check, and asks MusicPlayService
 * to play. Process-level start and stop events send PLAY and PAUSE to that service through
 * updateBackgroundMusicState, which relies on the context set in onCreate. Network requests go
 * through one lazily created Volley queue whose URLs pass through NetworkUtils.rewriteUrl.
 */
package com.velriza.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.velriza.app.modal.AppUserProfileItem
import com.velriza.app.service.MusicPlayService
import com.velriza.app.utils.NetworkUtils
import com.velriza.app.utils.SharedPrefUtils
import com.velriza.app.utils.ThemeUtils
import org.greenrobot.eventbus.EventBus

class AppController : Application(), LifecycleObserver {

    companion object {
        const val APP_THEME_DARK = "dark"
        const val APP_THEME_LIGHT = "light"
        const val LOGIN_USER_ID = "LOGIN_USER_ID"
        const val LOGIN_USER_LAST_BOARD_ID = "LOGIN_USER_LAST_BOARD_ID"
        const val LOGIN_USER_LAST_COURSE_ID = "LOGIN_USER_LAST_COURSE_ID"
        const val LOGIN_USER_MOBILE_NUMBER = "LOGIN_USER_MOBILE_NUMBER"
        const val LOGIN_USER_USER_NAME = "LOGIN_USER_USER_NAME"
        const val NOTIFICATION_ID_BIG_IMAGE = 101
        const val REGISTRATION_COMPLETE = "registrationComplete"
        const val TIM_INTRODUCED = "TIM_INTRODUCED"

        val TAG: String = AppController::class.java.simpleName

        /**
         * Mutable companion fields, shared by every caller in the process for as long as it lives.
         */
        var appUserProfileItem = AppUserProfileItem()
        var goalAchieved = -1
        var context: Context? = null
        var isAppModeOnline = true
        var profileUsername = ""
        var profileUserAge = 0
        var profileUserContact = ""
        var profileEmail = ""
        var profileSaved = 0

        var instance: AppController? = null
            private set

        /**
         * Sends the state's enum name as the "mode" extra. On Android O and later the service is
         * started as a foreground service, and Android expects such a service to call
         * startForeground soon after.
         */
        fun updateBackgroundMusicState(backgroundMusicState: BackgroundMusicState) {
            val intent = Intent(context, MusicPlayService::class.java)
            intent.putExtra("mode", backgroundMusicState.name)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(intent)
            } else {
                context?.startService(intent)
            }
        }

        enum class BackgroundMusicState {
            PLAY,
            PAUSE,
            RESUME
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Makes onAppForegrounded and onAppBackgrounded fire on process-wide start and stop, not
        // per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Must be set before updateBackgroundMusicState runs at the end of onCreate.
        context = applicationContext
        instance = this
        ThemeUtils.initTheme(this)
        startLightSensor()


        val pref = SharedPrefUtils.getInstance(applicationContext)
        // The preference defaults to true, so only an explicitly stored false switches to offline
        // mode.
        if((pref != null) && (!pref.getBoolFromPreference("isOnline", true))){
            isAppModeOnline = false
        }

        // Checks connectivity every 10 seconds until an offline state has been reported once
        connectivityCheck = object: Runnable {
            override fun run() {
                // Once isOfflineShown is set, or when offline mode comes from the preference, the
                // next run takes the else branch and stops rescheduling.
                if((isOfflineShown == false) && (isAppModeOnline == true)) {
                    if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
                        EventBus.getDefault().post("Running in Offline Mode")
                        isOfflineShown = true
                    }else if(NetworkUtils.isAirplaneModeOn(applicationContext)){
                        EventBus.getDefault().post("Airplane Mode")
                        isOfflineShown = true
                    }
                    handler.postDelayed(connectivityCheck, 10_000)
                }else{
                    handler.removeCallbacks(connectivityCheck)
                }
            }
        }
        // The first check runs 10 seconds after startup. connectivityCheck is lateinit, so it has
        // to be assigned before this post.
        handler.postDelayed(connectivityCheck, 10_000)

        // ON_START also sends PLAY, so the service may receive PLAY twice at launch.
        updateBackgroundMusicState(BackgroundMusicState.PLAY)
    }


    private var isOfflineShown = false
    private var mRequestQueue: RequestQueue? = null
    /**
     * Counts light readings since the last theme switch and is shared by both branches below.
     */
    private var times = 0
    private lateinit var connectivityCheck: Runnable
    /**
     * Created during construction, so it uses the looper of the thread that builds the
     * Application.
     */
    private val handler = Handler()
    private var maxLightsSensorVal = 0.0f


    /**
     * Does nothing on devices without a light sensor, and any exception is swallowed so startup
     * continues.
     */
    private fun startLightSensor(){
        try{
            val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            var lightSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
            if (lightSensor != null) {
                maxLightsSensorVal = lightSensor.maximumRange
                // A reported maximum range of zero or less is replaced with 10.
                if(maxLightsSensorVal <= 0) maxLightsSensorVal = 10.0f
                sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }catch (e: Exception){
        }
    }

    // In auto theme mode, switches to dark below 2 lux and to light otherwise,
    // once more than 5 readings have been counted since the last switch
    private val lightSensorListener = object: SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }

        // Every reading that doesn't switch the theme adds to times, including readings that
        // already match the current theme. Example: in light theme with times at 6, a reading of
        // 1.5 lux sets dark theme, resets times to 0 and posts the Int 1 on EventBus.
        override fun onSensorChanged(event: SensorEvent) {
            val sensor: Sensor = event.sensor
            if(sensor.type == Sensor.TYPE_LIGHT){
                if(ThemeUtils.isAutoThemeModeEnabled(applicationContext)){
                    // Float.compareTo(Int) is below zero when the reading is under 2.0.
                    if(event.values[0].compareTo(2) < 0){
                        if((ThemeUtils.isLightTheme(applicationContext)) && (times > 5)){
                            times = 0
                            ThemeUtils.setTheme(applicationContext, false)
                            EventBus.getDefault().post(1)
                        } else {
                            times++
                        }
                    } else {
                        if((!ThemeUtils.isLightTheme(applicationContext)) && (times > 5)){
                            times = 0
                            ThemeUtils.setTheme(applicationContext, true)
                            EventBus.getDefault().post(1)
                        } else {
                            times++
                        }
                    }
                }
            }
        }
    }


    /**
     * Built only on the first call and reused after that. HurlStack passes each URL through
     * NetworkUtils.rewriteUrl before connecting.
     */
    private fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this, HurlStack(HurlStack.UrlRewriter { NetworkUtils.rewriteUrl(it) }))
        }
        return mRequestQueue
    }

    /**
     * Volley can cancel requests by this tag. The request keeps its own retry policy.
     */
    fun <T> addToRequestQueue(req: Request<T>, tag: String?) {
        req.tag = tag
        getRequestQueue()?.add(req)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        // Each attempt may take up to 300,000 ms (5 minutes), with Volley's default retry count
        // and backoff multiplier.
        req.retryPolicy = DefaultRetryPolicy(
            300_000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        getRequestQueue()?.add(req)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        updateBackgroundMusicState(BackgroundMusicState.PAUSE)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        updateBackgroundMusicState(BackgroundMusicState.PLAY)
    }

}
