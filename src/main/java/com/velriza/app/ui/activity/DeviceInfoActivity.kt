/*
 * Shows two device identifiers taken from AppUtils and lets the user copy either one to the
 * clipboard or share it as plain text. Both TextViews are filled once in onCreate. Every copy or
 * share action reads the text currently shown instead of calling AppUtils again, so all actions
 * use the values on screen.
 */
package com.velriza.app.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velriza.app.R
import com.velriza.app.utils.AppUtils

class DeviceInfoActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvDeviceUUID: TextView
    private lateinit var tvDeviceIMEI: TextView
    private lateinit var ivCopyDeviceUUID: ImageView
    private lateinit var ivShareDeviceUUID: ImageView
    private lateinit var ivCopyDeviceIMEI: ImageView
    private lateinit var ivShareDeviceIMEI: ImageView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the identifiers out of screenshots, screen recordings and the
        // recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_device_info)
    
        btnBack = findViewById(R.id.btnBack)
        tvDeviceUUID = findViewById(R.id.tvDeviceUUID)
        tvDeviceIMEI = findViewById(R.id.tvDeviceIMEI)
        ivCopyDeviceUUID = findViewById(R.id.ivCopyUUID)
        ivShareDeviceUUID = findViewById(R.id.ivShareUUID)
        ivCopyDeviceIMEI = findViewById(R.id.ivCopyIMEI)
        ivShareDeviceIMEI = findViewById(R.id.ivShareIMEI)
        
        // Each value is read once here and is not refreshed while the screen stays open.
        tvDeviceUUID.text = AppUtils.getDeviceUUID(this)
        // The IMEI field and its copy and share actions show whatever AppUtils.getDeviceName()
        // returns.
        tvDeviceIMEI.text = AppUtils.getDeviceName()
        
        btnBack.setOnClickListener {
            finish()
        }
        
        ivCopyDeviceUUID.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The label "uuid" describes the clip and is not pasted; only the TextView's text goes
            // to the clipboard, replacing the current primary clip.
            val clip = ClipData.newPlainText("uuid", tvDeviceUUID.text.toString())
            clipboard.setPrimaryClip(clip)
            
            Toast.makeText(this, "Device UUID copied to clipboard", Toast.LENGTH_SHORT).show()
        }
        
        ivCopyDeviceIMEI.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("imei", tvDeviceIMEI.text.toString())
            clipboard.setPrimaryClip(clip)
    
            Toast.makeText(this, "Device IMEI copied to clipboard", Toast.LENGTH_SHORT).show()
        }
        
        ivShareDeviceUUID.setOnClickListener {
            // ACTION_SEND with text/plain is started without a chooser, so the system resolves the
            // target app or asks the user.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, tvDeviceUUID.text.toString())
                type = "text/plain"
            }
            startActivity(sendIntent)
        }
        
        ivShareDeviceIMEI.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, tvDeviceIMEI.text.toString())
                type = "text/plain"
            }
            startActivity(sendIntent)
        }
    }
}
