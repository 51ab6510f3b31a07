/*
 * Collects the user's name as a profile creation step, pre-filled from
 * AppController.profileUsername. validate() returns an empty string after storing the name, or a
 * prompt when the field is blank.
 */
package com.velriza.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.velriza.app.AppController
import com.velriza.app.R

class CreateProfileNameFragment : BaseFragment() {

    private lateinit var etName: EditText

    companion object {
        fun getInstance(): CreateProfileNameFragment {
            val fragment = CreateProfileNameFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_profile_name, container, false)

        etName = view.findViewById(R.id.etName)
        // requestFocus puts the cursor in the name field as soon as the view is created.
        etName.requestFocus()
        etName.setText(AppController.profileUsername)
        return view
    }

    fun validate(): String {
        var valid = ""
        // Only all-blank input is rejected. Any other text, e.g. "  Ann ", is stored exactly as
        // typed, with its spaces kept.
        if (etName.text.toString().trim { it <= ' ' } != "") {
            AppController.profileUsername = etName.text.toString()
        } else {
            valid = "Please enter your name"
        }
        return valid
    }


}
