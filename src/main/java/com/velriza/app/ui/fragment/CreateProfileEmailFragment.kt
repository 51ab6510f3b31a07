/*
 * Collects an email address as a profile creation step, pre-filled from
 * AppController.profileEmail. validate() stores the address and returns an empty string when it
 * passes, or returns one of two error messages.
 */
package com.velriza.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.utils.AppUtils

class CreateProfileEmailFragment : BaseFragment() {

    private lateinit var etEmail: EditText

    companion object {
        fun getInstance(): CreateProfileEmailFragment {
            val fragment = CreateProfileEmailFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_profile_email, container, false)

        etEmail = view.findViewById(R.id.etEmail)
        etEmail.requestFocus()
        etEmail.setText(AppController.profileEmail)
        return view
    }


    fun validate(): String {
        var valid = ""
        // Blank input gets its own message. Otherwise the untrimmed text goes to
        // AppUtils.isEmailValid and, if accepted, is stored as typed, with surrounding spaces
        // kept.
        if (etEmail.text.toString().trim { it <= ' ' } != "") {
            if (AppUtils.isEmailValid(etEmail.text.toString())) {
                AppController.profileEmail = etEmail.text.toString()
            } else {
                valid = "Invalid Email. Please retry"
            }
        } else {
            valid = "Please enter email"
        }
        return valid
    }


}
