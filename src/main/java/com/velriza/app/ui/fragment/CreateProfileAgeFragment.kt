/*
 * Collects the user's age as one step of profile creation. The field is pre-filled from
 * AppController.profileUserAge when that value is above 0. validate() copies a parsed age back to
 * that field, returning an empty string on success or an error message for the caller to show.
 */
package com.velriza.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.velriza.app.AppController
import com.velriza.app.R

class CreateProfileAgeFragment : BaseFragment() {

    private lateinit var etAge: EditText

    companion object {
        fun getInstance(): CreateProfileAgeFragment {
            val fragment = CreateProfileAgeFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_profile_age, container, false)

        etAge = view.findViewById(R.id.etAge)
        etAge.requestFocus()
        if (AppController.profileUserAge > 0) {
            etAge.setText(AppController.profileUserAge.toString())
        }
        return view
    }

    /**
     * Accepts any parsed Int, including 0 or a negative number, and leaves the stored age
     * unchanged when parsing fails.
     */
    fun validate(): String {
        var valid = ""
        // Spaces around the number are dropped. Text that is not a whole number within Int range,
        // for example "12a", counts as no age.
        val age = etAge.text.toString().trim { it <= ' ' }.toIntOrNull()
        if (age != null) {
            AppController.profileUserAge = age
        } else {
            valid = "Please enter age"
        }
        return valid
    }


}
