/*
 * Shows the outcome of profile creation. onCreateView inflates the layout and binds myView and
 * tvMsg. updateUI then binds lvSuccess and either shows the animation with a thank-you message or
 * hides it and shows an error message. updateUI reads myView and tvMsg, so it must only be called
 * after onCreateView has run.
 */
package com.velriza.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.velriza.app.R

class CreateProfileSuccessFragment : BaseFragment() {


    // view
    private lateinit var tvMsg: TextView
    private lateinit var myView: View
    private lateinit var lvSuccess: LottieAnimationView

    companion object {
        // Returns a new instance of this fragment with empty arguments.
        val instance: CreateProfileSuccessFragment
            get() {
                val fragment = CreateProfileSuccessFragment()
                val args = Bundle()
                fragment.arguments = args
                return fragment
            }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        myView = inflater.inflate(R.layout.fragment_create_profile_success, container, false)
        tvMsg = myView.findViewById(R.id.tvMsg)
        return myView
    }

    override fun updateUI(success: Boolean) {
        // lvSuccess is bound on every updateUI call rather than in onCreateView, so it is set only
        // once an outcome is reported.
        lvSuccess = myView.findViewById(R.id.lvSuccess)
        if(success){
            tvMsg.text = "Thanks for creating a profile with us. Enjoy learning!"
            lvSuccess.visibility = View.VISIBLE
            tvMsg.visibility = View.VISIBLE
        }
        else{

            // GONE removes the animation from the layout, so only the error text is left on
            // screen.
            lvSuccess.visibility = View.GONE
            tvMsg.text = "Error updating the profile. Please try again."
            tvMsg.visibility = View.VISIBLE
        }
    }
}
