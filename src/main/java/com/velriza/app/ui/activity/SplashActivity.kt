/*
 * Shows a time-of-day greeting on a secure splash screen, deletes expired courses and subjects,
 * then after a two-second delay opens the next screen chosen from saved preferences. The delayed
 * routine posted on the handler field sends a user with no saved login id to AutoRegisterActivity.
 * A user missing a last board or course id goes to BoardSelectActivity, and everyone else goes to
 * MainActivity.
 */
package com.velriza.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velriza.app.R
import com.velriza.app.modal.CourseItem
import com.velriza.app.modal.SubjectItem
import com.velriza.app.utils.AnimateUtils
import com.velriza.app.utils.SharedPrefUtils
import com.velriza.app.utils.ThemeUtils
import java.util.Calendar

class SplashActivity : AppCompatActivity() {

    private val screenDelay = 2000
    private lateinit var rlMain: RelativeLayout
    private lateinit var tvGreeting: TextView
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE marks the window content as secure, so it is kept out of screenshots and off
        // non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_splash)

        //Content Cleanup
        deleteExpiredContent()

        rlMain = findViewById(R.id.rlMain)
        tvGreeting = findViewById(R.id.tvGreeting)

        tvGreeting.text = getGreeting()
        ThemeUtils.changeBackgroundResource(
            this,
            rlMain,
            R.drawable.app_background,
            R.color.black
        )
        ThemeUtils.changeTextColor(
            this,
            tvGreeting,
            R.color.textColorDark,
            R.color.textColorDark
        )
        AnimateUtils.fadeIn(tvGreeting)

        handler.postDelayed({
            // A missing preference reads as 0. If getInstance returns null, null == 0 is false, so
            // this branch and the board check below are both skipped and the user goes to
            // MainActivity.
            if (SharedPrefUtils.getInstance(this)
                    ?.getIntegerFromPreference("LOGIN_USER_ID", 0) == 0
            ) {
                //Registration Screen
                val autoRegisterIntent = Intent(this, AutoRegisterActivity::class.java)
                // NEW_TASK with CLEAR_TASK makes the target the root of a fresh task, so Back
                // cannot return to the splash, and finish() also ends this activity.
                autoRegisterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(autoRegisterIntent)
                finish()
            } else {
                // Either id being 0 is enough, so a saved board with no course still goes to board
                // selection.
                if (SharedPrefUtils.getInstance(this)
                        ?.getIntegerFromPreference("LOGIN_USER_LAST_BOARD_ID", 0) == 0
                    || SharedPrefUtils.getInstance(this)
                        ?.getIntegerFromPreference("LOGIN_USER_LAST_COURSE_ID", 0) == 0
                ) {
                    //No board or course chosen yet, go to board selection
                    val boardSelectIntent = Intent(this, BoardSelectActivity::class.java)
                    boardSelectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(boardSelectIntent)
                    finish()
                } else {
                    //On Home screen
                    val homeIntent = Intent(this, MainActivity::class.java)
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(homeIntent)
                    finish()
                }
            }
        }, screenDelay.toLong())
    }

    override fun onDestroy() {
        // Leaving the splash early cancels the routing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun deleteExpiredContent() {
        CourseItem.deleteExpiredCourses(this)
        SubjectItem.deleteExpiredSubjects(this)
    }

    /**
     * Reads the current hour (0–23) at each check: 18–23 gives evening, 14–17 afternoon, 12–13
     * noon, 4–11 morning and 0–3 "Good Day". For example, hour 13 fails > 13 but passes >= 12, so
     * it is noon.
     */
    private fun getGreeting(): String {
        return if (Calendar.getInstance()[Calendar.HOUR_OF_DAY] > 17) "Good Evening"
        else if (Calendar.getInstance()[Calendar.HOUR_OF_DAY] > 13) "Good Afternoon"
        else if (Calendar.getInstance()[Calendar.HOUR_OF_DAY] >= 12) "Good Noon"
        else if (Calendar.getInstance()[Calendar.HOUR_OF_DAY] >= 4) "Good Morning"
        else "Good Day"
    }
}
