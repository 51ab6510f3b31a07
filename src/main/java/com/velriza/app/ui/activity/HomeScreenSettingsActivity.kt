/*
 * Acts as a settings menu in which each row opens another screen. The About, Contact and FAQ rows
 * start WebActivity with a title and url extra, and the device row starts DeviceInfoActivity with
 * no extras. Views are bound in onCreate before initListeners runs, because the listeners use the
 * lateinit fields.
 */
package com.velriza.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velriza.app.R

class HomeScreenSettingsActivity : AppCompatActivity() {
    
    private lateinit var tvAbout: TextView
    private lateinit var tvDeviceInformation: TextView
    private lateinit var tvFrequentlyAskedQuestions: TextView
    private lateinit var tvContactInformation: TextView
    private lateinit var btnBack: ImageView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots of this menu and hides it in the recent-apps view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_home_screen_settings)
    
        tvAbout = findViewById(R.id.tvAbout)
        tvDeviceInformation = findViewById(R.id.tvDeviceInformation)
        tvFrequentlyAskedQuestions = findViewById(R.id.tvFrequentlyAskedQuestions)
        tvContactInformation = findViewById(R.id.tvContactInformation)
        btnBack = findViewById(R.id.btnBack)
        
        // Must run after the findViewById calls; a click listener set on an unassigned lateinit
        // field would throw UninitializedPropertyAccessException.
        initListeners()
    }
    
    private fun initListeners() {
        
        btnBack.setOnClickListener {
            // Only closes this menu; the screens opened from it are separate activities.
            finish()
        }
        
        tvAbout.setOnClickListener {
            // Uses the same "title" and "url" extra keys and the same contact and FAQ addresses as
            // DeleteMyAccountActivity.
            val intent = Intent(this@HomeScreenSettingsActivity, WebActivity::class.java)
            intent.putExtra("title", "About")
            intent.putExtra("url", "http://www.learnhub.example/about.html")
            startActivity(intent)
        }
        
        tvDeviceInformation.setOnClickListener {
            // DeviceInfoActivity reads its values from AppUtils itself, so no extras are passed.
            val intent = Intent(this@HomeScreenSettingsActivity, DeviceInfoActivity::class.java)
            startActivity(intent)
        }
        
        tvContactInformation.setOnClickListener {
            val intent = Intent(this@HomeScreenSettingsActivity, WebActivity::class.java)
            intent.putExtra("title", "Contact Information")
            intent.putExtra("url", "http://www.learnhub.example/contact.html")
            startActivity(intent)
        }
        
        tvFrequentlyAskedQuestions.setOnClickListener {
            val intent = Intent(this@HomeScreenSettingsActivity, WebActivity::class.java)
            intent.putExtra("title", "FAQs")
            intent.putExtra("url", "http://www.learnhub.example/faqs.html")
            startActivity(intent)
        }
    }
}
