package com.velriza.app

import com.google.gson.JsonParser
import com.velriza.app.modal.AppUserProfileItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.SharedPrefUtils
import com.velriza.host.Ui
import com.velriza.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Each test gets a new app (Robolectric makes a new AppController) talking to its own replacement server, as the
 * start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer
    val app: AppController get() = RuntimeEnvironment.getApplication() as AppController
    val prefs: SharedPrefUtils get() = SharedPrefUtils.getInstance(app)!!

    @Before
    fun startApp() {
        server = StubServer().start()
        System.setProperty("velriza.server", server.baseUrl)
        // These statics would otherwise outlive one test in Robolectric's shared sandbox.
        SharedPrefUtils::class.java.getDeclaredField("mSharedPrefUtils").apply { isAccessible = true }.set(null, null)
        AppController.isAppModeOnline = true
        AppController.appUserProfileItem = AppUserProfileItem()
        AppController.profileUsername = ""
        AppController.profileSaved = 0
        Ui.startProviders()
    }

    @After
    fun stopServer() = server.stop()

    /** A form POST to the replacement server, as the app sends it; answers the parsed JSON. */
    fun post(api: String, vararg fields: Pair<String, Any>) = (URL("${server.baseUrl}/education_app/api/$api.php")
        .openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.write(fields.joinToString("&") { it.first + "=" + URLEncoder.encode("${it.second}", "UTF-8") }.toByteArray())
        JsonParser.parseString(inputStream.reader().readText()).asJsonObject
    }

    /** Registers this device as AutoRegisterActivity does and saves its choices; answers the user id. */
    fun registeredUser(boardId: Int = 1, courseId: Int = 11): Int {
        val user = post("autoRegisterUser", "uuid" to AppUtils.getDeviceUUID(app)!!, "imei" to "Test phone")
            .getAsJsonArray("data")[0].asJsonObject
        prefs.putToPreference(AppController.LOGIN_USER_ID, user["id"].asInt)
        prefs.putToPreference(AppController.LOGIN_USER_MOBILE_NUMBER, user["mobile_number"].asString)
        prefs.putToPreference(AppController.LOGIN_USER_LAST_BOARD_ID, boardId)
        prefs.putToPreference(AppController.LOGIN_USER_LAST_COURSE_ID, courseId)
        return user["id"].asInt
    }
}
