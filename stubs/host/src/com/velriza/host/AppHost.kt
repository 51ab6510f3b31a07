// Host for running the app here: the app is a phone app, and its host on this machine is Robolectric (no device or
// emulator can be had). main() starts the replacement server (stubs/server), points the app's server setting at it
// and launches the launcher activity, SplashActivity, with AppController as the Application, as the system would.
// It then follows a new user's first start with the clicks a user would make (the 2 s route, registration and its
// OK, board and course choice, the Learn tab), printing each screen's visible texts and saving a picture of each
// screen under target/screens. It asserts nothing; the helpers in Ui are the host's part of driving the app.
package com.velriza.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.velriza.app.R
import com.velriza.app.ui.activity.SplashActivity
import com.velriza.stub.StubServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** What a user does and sees, for the host and for the tests. */
object Ui {
    /** Starts the providers the manifest declares, as the system does before any activity. */
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.velriza.app.androidx-startup")
    }

    /** Lets [ms] of app time pass on the main thread, with the server's answers arriving in between. */
    fun pass(ms: Long = 0) {
        var left = ms
        do {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            left -= 50
        } while (left > 0)
    }

    /** Waits (up to [seconds] of real and app time) until [done] holds. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            pass(50)
        }
        return true
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(RuntimeEnvironment.getApplication(), type)).setup().get()

    /** Opens the activity the app asked to start last, as the system would; null if it asked for none. */
    fun next(): Activity? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** A finger's tap on the middle of [view], through the window's touch dispatch. */
    fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time + 50, action, x, y, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        pass(100)
    }

    /** Taps the item of [list] whose texts contain [text], or the first item. */
    fun tapItem(list: RecyclerView, text: String? = null) {
        waitFor { list.childCount > 0 }
        val items = (0 until list.childCount).map { list.getChildAt(it) }
        tap(items.firstOrNull { text != null && texts(it).any { t -> t.contains(text) } } ?: items[0])
    }

    /** The texts shown in [view] and below it. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of [activity]'s screen and of a dialog over it. */
    fun screenTexts(activity: Activity): List<String> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return texts(activity.window.decorView) + (dialog?.window?.decorView?.let { texts(it) } ?: emptyList())
    }

    /** Prints what [activity] shows and saves a picture of it as target/screens/[name].png. */
    fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== $name (${activity.javaClass.simpleName}): " + screenTexts(activity).joinToString(" | "))
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun firstStart() {
        Ui.startProviders()
        val splash = Ui.launch(SplashActivity::class.java)
        Ui.show(splash, "1-splash")
        Ui.pass(2000)

        val register = Ui.next()!!
        val ok = register.findViewById<View>(R.id.lvOk)
        Ui.waitFor { ok.isShown }
        Ui.show(register, "2-register")
        Ui.tap(ok)

        val boards = Ui.next()!!
        Ui.pass(3000)
        Ui.show(boards, "3-boards-tim")
        Ui.tap(boards.findViewById(R.id.btnPositive))
        Ui.waitFor { boards.findViewById<RecyclerView>(R.id.rvBoards).childCount > 0 }
        Ui.pass(2000)
        Ui.show(boards, "4-boards")
        Ui.tapItem(boards.findViewById(R.id.rvBoards))

        val courses = Ui.next()!!
        Ui.waitFor { courses.findViewById<RecyclerView>(R.id.rvCourses).childCount > 0 }
        Ui.pass(2000)
        Ui.show(courses, "5-courses")
        Ui.tapItem(courses.findViewById(R.id.rvCourses), "Demo")

        val main = Ui.next()!!
        Ui.waitFor { main.findViewById<RecyclerView>(R.id.rvHomeLearn).childCount > 0 }
        Ui.pass(2000)
        Ui.show(main, "6-learn")
    }
}

fun main() {
    val server = StubServer().start()
    System.setProperty("velriza.server", server.baseUrl)
    println("Replacement server at ${server.baseUrl}")
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
