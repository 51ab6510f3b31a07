/*
 * Shows the user's name and a four-column grid of achievement badges. Tapping a badge opens a
 * dialog that compares the badge's score with the user's completed-unit count: the badge is greyed
 * out below that score, and confetti rains once it is reached. The theme is reapplied on resume
 * and whenever an Int event arrives on the default EventBus while the fragment is started. The
 * edit icon opens the profile screen, and on return the shared AppController profile fields are
 * copied into the display.
 */
package com.velriza.app.ui.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.HomeBadgeRecyclerViewAdapter
import com.velriza.app.listener.RecyclerTouchListener
import com.velriza.app.modal.AchievementBadgeItem
import com.velriza.app.modal.UnitViewItem
import com.velriza.app.ui.activity.CreateProfileActivity
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.SharedPrefUtils
import com.velriza.app.utils.ThemeUtils
import com.github.jinatonic.confetti.CommonConfetti
import com.github.jinatonic.confetti.ConfettiManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeScoresFragment : BaseFragment() {
    private lateinit var tvUserName: TextView
    private lateinit var tvAchievements: TextView
    private lateinit var ivEdit: ImageView
    private lateinit var llMain: LinearLayout
    private lateinit var rvHomeScores: RecyclerView
    private lateinit var rootView: View
    /**
     * Set through setStudentName before the view exists and shown in onCreateView, but the profile
     * name replaces it later in the same method.
     */
    private var username = ""
    private lateinit var homeBadgeRecyclerViewAdapter: HomeBadgeRecyclerViewAdapter
    /**
     * The same list is handed to the adapter and read by the click listener, so a tapped grid
     * position indexes the badge that was drawn there.
     */
    private var achievementBadgeItems = arrayListOf<AchievementBadgeItem>()

    /**
     * Passed to startActivityForResult, though onActivityResult reacts to the profileSaved flag
     * and not to this code.
     */
    private val REQ_PROFILE = 888

    /**
     * Each dialog for a reached badge adds its infinite confetti manager here, and closing any
     * dialog terminates every manager collected so far.
     */
    private val activeConfettiManagers = mutableListOf<ConfettiManager>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_home_scores,
            container,
            false
        )
        tvUserName = rootView.findViewById(R.id.tvUserName)
        tvAchievements = rootView.findViewById(R.id.tvAchievementsLabel)
        ivEdit = rootView.findViewById(R.id.ivEdit)
        rvHomeScores = rootView.findViewById(R.id.rvHomeScores)
        llMain = rootView.findViewById(R.id.llMain)
        tvUserName.text = username

        achievementBadgeItems = AppUtils.getAllAchievementBadges()

        homeBadgeRecyclerViewAdapter =
            HomeBadgeRecyclerViewAdapter(
                requireContext(),
                achievementBadgeItems
            )
        rvHomeScores.layoutManager = GridLayoutManager(requireActivity(), 4)
        rvHomeScores.adapter = homeBadgeRecyclerViewAdapter
        rvHomeScores.addOnItemTouchListener(
            RecyclerTouchListener(
                activity,
                rvHomeScores,
                object : RecyclerTouchListener.ClickListener {
                    override fun onClick(view: View?, position: Int) {
                        showBadgeDialog(achievementBadgeItems[position])
                    }

                    override fun onLongClick(view: View?, position: Int) {
                    }
                })
        )

        rvHomeScores.isNestedScrollingEnabled = false

        // Overwrites the name set above with the name from the shared profile item.
        tvUserName.text = AppController.appUserProfileItem.name

        ivEdit.setOnClickListener {
            val intent = Intent(activity, CreateProfileActivity::class.java)
            startActivityForResult(intent, REQ_PROFILE)
        }
        return rootView
    }

    private fun showBadgeDialog(achievementBadgeItem: AchievementBadgeItem) {
        // Stays 0 when no last course id is stored, so every badge with a positive score shows as
        // locked.
        var cntr = 0
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps cannot dismiss the dialog, so the close button is the only way
        // out, and that button also stops the confetti.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_badge)

        val tvLevel: TextView = dialog.findViewById(R.id.tvLevel)
        val ivBadge: ImageView = dialog.findViewById(R.id.ivBadge)
        val tvBadgeName: TextView = dialog.findViewById(R.id.tvBadgeName)
        val btnClose: Button = dialog.findViewById(R.id.btnClose)
        val pb1: ProgressBar = dialog.findViewById(R.id.pb1)

        tvLevel.text = "Reach level " + achievementBadgeItem.score
        tvBadgeName.text = achievementBadgeItem.name
        ivBadge.setImageResource(achievementBadgeItem.resId)
        // Progress is only counted once a course has been started
        if (SharedPrefUtils.getInstance(requireActivity())?.getIntegerFromPreference(
                "LOGIN_USER_LAST_COURSE_ID", 0
            ) != 0
        ) {
            // Worked example: a badge with score 10 and a count of 7 is greyed out with the bar at
            // 7 of 10; with a count of 12 it gets confetti and a full bar.
            cntr = UnitViewItem.getAllTotalCompleted(requireActivity(), AppUtils.getUserId(requireActivity()))
        }
        if (achievementBadgeItem.score > cntr) {
            //disable
            val matrix = ColorMatrix()
            // Saturation 0 removes all colour from the badge image.
            matrix.setSaturation(0F) //0 means grayscale
            ivBadge.colorFilter = ColorMatrixColorFilter(matrix)
        } else {
            // Clears any grey filter left from an earlier state of this view.
            ivBadge.colorFilter = null

            //Confetti
            val confettiSource1 = intArrayOf(
                ContextCompat.getColor(requireContext(), R.color.colorPrimary),
                ContextCompat.getColor(requireContext(), R.color.colorAccent)
            )
            // The confetti is drawn into the fragment's own container view, not into the dialog.
            val viewGroup = rootView.findViewById<ViewGroup>(R.id.container)
            // infinite() keeps the confetti falling until terminate is called in the close
            // handler.
            val confettiManager1 = CommonConfetti.rainingConfetti(
                viewGroup,
                confettiSource1
            ).infinite()

            activeConfettiManagers.add(confettiManager1)
        }

        pb1.max = achievementBadgeItem.score
        pb1.progress = cntr

        btnClose.setOnClickListener {
            dialog.dismiss()
            for (confettiManager in activeConfettiManagers) {
                confettiManager.terminate()
            }
        }
        dialog.show()
    }

    companion object {
        /**
         * Attaches an empty argument Bundle, and the fragment reads nothing from it.
         */
        fun getInstance(): HomeScoresFragment {
            val homeScoresFragment =
                HomeScoresFragment()
            homeScoresFragment.arguments = Bundle()
            return homeScoresFragment
        }
    }

    fun setStudentName(name: String) {
        this.username = name
    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop, and any posted while the fragment
        // is stopped are missed; onResume reapplies the theme to cover that gap.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    // Called when an Integer event is posted; reapplies the theme
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(value: Int?) {
        // The isAdded check keeps requireActivity from throwing after the fragment is detached.
        // MAIN delivery already runs on the UI thread, so the runnable runs immediately.
        if (isAdded)
            requireActivity().runOnUiThread(object : Runnable {
                override fun run() {
                    setupTheme()
                }
            })
    }

    override fun onResume() {
        super.onResume()
        setupTheme()
    }

    /**
     * Each call passes a pair of resources, and ThemeUtils chooses between them for the view.
     */
    private fun setupTheme() {
        ThemeUtils.changeBackgroundResource(
            requireActivity(),
            llMain,
            R.drawable.rounded_background,
            R.drawable.rounded_background_dark
        )
        ThemeUtils.changeTextColor(
            requireActivity(), tvUserName,
            R.color.colorPrimaryDark,
            R.color.textColorDark
        )
        ThemeUtils.changeTextColor(
            requireActivity(), tvAchievements,
            R.color.textColorLight,
            R.color.textColorDark
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Works only when the profile screen has set the shared flag to 1. The new name, age and
        // email are then copied into the shared profile item, so later reads of it see the edit.
        if (AppController.profileSaved == 1) {
            tvUserName.text = AppController.profileUsername
            AppController.appUserProfileItem.name = AppController.profileUsername
            AppController.appUserProfileItem.age = AppController.profileUserAge
            AppController.appUserProfileItem.email =
                AppController.profileEmail
        }
    }

}
