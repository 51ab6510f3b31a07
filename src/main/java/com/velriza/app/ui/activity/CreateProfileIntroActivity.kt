/*
 * Shows the intro screen for profile creation and keeps it out of screenshots. Its button opens
 * CreateProfileActivity, and its back button closes the intro.
 */
package com.velriza.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.velriza.app.R

class CreateProfileIntroActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnCreateProfile: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_create_profile_intro)

        supportActionBar?.hide()

        btnBack = findViewById(R.id.btnBack)
        btnCreateProfile = findViewById(R.id.btnCreateProfile)

        btnBack.setOnClickListener {
            finish()
        }

        btnCreateProfile.setOnClickListener {

            // The activity is started without asking for a result, so the RESULT_OK that
            // CreateProfileActivity sets is not read here, and this intro stays beneath it on the
            // back stack.
            val intent = Intent(this, CreateProfileActivity::class.java)
            startActivity(intent)

        }

    }

}
