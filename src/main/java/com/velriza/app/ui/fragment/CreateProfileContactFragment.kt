/*
 * Collects a contact number as a profile creation step, pre-filled from
 * AppController.profileUserContact. validate() stores the number and returns an empty string when
 * it passes, or returns an error message otherwise.
 */
package com.velriza.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.velriza.app.AppController
import com.velriza.app.R

class CreateProfileContactFragment : BaseFragment() {

    private lateinit var etContact: EditText

    companion object {
        fun getInstance(): CreateProfileContactFragment {
            val fragment = CreateProfileContactFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_profile_contact, container, false)

        etContact = view.findViewById(R.id.etContact)
        etContact.requestFocus()
        etContact.setText(AppController.profileUserContact)
        return view
    }


    fun validate(): String {
        var valid = ""
        // Blank and short input get the same message. Length is counted after trimming, so "
        // 1234567 " counts 7 characters and fails. An accepted value is stored untrimmed, and
        // every character counts toward the length, not only digits.
        if (etContact.text.toString().trim { it <= ' ' } != "") {
            if (etContact.text.toString().trim().length >= 8) {
                AppController.profileUserContact = etContact.text.toString()
            } else {
                valid = "Contact number should be atleast 8 digits"
            }
        } else {
            valid = "Contact number should be atleast 8 digits"
        }
        return valid
    }


}
