/*
 * Shows the overlay permission state, checks a fetched version against the built-in one, then
 * starts FloatingWindowService or offers an update page. onCreate waits up to 3 seconds for the
 * fetch on an IO coroutine. A matching, null or late version goes to tryStartOverlay; any other
 * value shows a non-cancelable dialog. Every service start first checks the overlay permission;
 * without it the settings screen is opened through overlayPermissionLauncher.
 */
package au.net.welvedor.workshopprohelpoverlay

import android.app.ActivityManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import au.net.welvedor.workshopprohelpoverlay.api.ApiRepository
import au.net.welvedor.workshopprohelpoverlay.api.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var apiRepository: ApiRepository

    private lateinit var txtVerHeading: TextView
    private lateinit var txtPermissionStatus: TextView
    private lateinit var btnEnablePermission: Button
    private lateinit var btnStart: Button
    private lateinit var btnUpdate: Button
    private val TAG = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        NetworkModule.init(this)
        apiRepository = ApiRepository()

        txtVerHeading = findViewById(R.id.txtVerHeading)
        txtPermissionStatus = findViewById(R.id.txtPermissionStatus)
        btnEnablePermission = findViewById(R.id.btnEnablePermission)
        btnStart = findViewById(R.id.btnStart)
        btnUpdate = findViewById(R.id.btnUpdate)
        // Displayed version; the same literal is compared with the fetched version below, so both
        // must change together.
        txtVerHeading.setText("1.00.00")

        // The enable button is usable only while the permission is missing; nothing in this
        // activity refreshes this state later.
        if (checkOverlayDisplayPermission()) {
            txtPermissionStatus.setText("Allowed")
            txtPermissionStatus.setTextColor(Color.GREEN)
            btnEnablePermission.isEnabled = false
        } else {
            txtPermissionStatus.setText("Denied")
            txtPermissionStatus.setTextColor(Color.RED)
            btnEnablePermission.isEnabled = true
        }

        btnEnablePermission.setOnClickListener { requestOverlayDisplayPermission() }
        btnStart.setOnClickListener { tryStartOverlay() }
        btnUpdate.setOnClickListener {DownloadUpdate()}

        // A running overlay is stopped first; the checks below decide whether tryStartOverlay
        // starts it again.
        if (isServiceRunning(FloatingWindowService::class.java)) {
            stopService(Intent(this, FloatingWindowService::class.java))
        }
        // Written by the IO coroutine and read after the polling loop; true when the fetched
        // version equals the built-in one or is null.
        var CorrectVer: Boolean = false
        val getVerJob = lifecycleScope.launch(Dispatchers.IO) {
            val website_ver = apiRepository.fetchVersion(4)
            if (website_ver == "1.00.00" || website_ver == null) {CorrectVer = true}
        }
        val startTime = System.currentTimeMillis()
        // Spins on the calling thread until the job completes or 3000 ms pass. A timeout counts as
        // correct, so a fetch still pending at 3001 ms starts the overlay.
        while (!getVerJob.isCompleted) {
            if (System.currentTimeMillis() > startTime + 3000) {CorrectVer = true; break}
        }
        // Returning skips the update dialog. A fetched "1.00.01" arriving within 3 seconds leaves
        // CorrectVer false and reaches the dialog instead.
        if (CorrectVer) {tryStartOverlay(); return}

        // The user must choose: Download opens the update page and leaves this activity open,
        // while Cancel goes on to tryStartOverlay.
        AlertDialog.Builder(this)
            .setTitle("Update detected")
            .setMessage("Download and install latest update?")
            .setCancelable(false)
            .setPositiveButton("Download Update"){_,_->DownloadUpdate()}
            .setNegativeButton("Cancel"){_,_->tryStartOverlay()}
            .show()
    }

    /**
     * With permission, starts the service and finishes this activity; without it, shows the
     * explanation dialog, and the launcher callback later makes the same start.
     */
    private fun tryStartOverlay() {
        if (checkOverlayDisplayPermission()) {
            startService(Intent(this, FloatingWindowService::class.java))
            finish()
        } else {
            requestOverlayDisplayPermission()
        }
    }

    private fun getCurrentBrakeProVersion():String? {
        var pInfo = this.getPackageManager().getPackageInfo("au.net.welvedor.brakepro", 0)
        return pInfo.versionName
    }

    /**
     * Matches running services by fully qualified class name; an empty list or no match gives
     * false.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningServices = manager.getRunningServices(Integer.MAX_VALUE)

        if (runningServices.isEmpty()) {
            return false
        }

        for (serviceInfo in runningServices) {
            if (serviceInfo.service.className == serviceClass.name) {
                return true
            }
        }
        return false
    }

    private fun requestOverlayDisplayPermission() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Screen Overlay Permission Needed")
        builder.setMessage("Enable 'Display over other apps' for 'Workshop Pro Help Overlay' from System Settings.")
        builder.setCancelable(false)
        builder.setPositiveButton(
            "Open Settings"
        ) { dialog, which -> // Display the settings page
            val intent: Intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            overlayPermissionLauncher.launch(intent)
        }
        builder.show()
    }

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed. The permission is read again rather than relying on the result code.
     */
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (checkOverlayDisplayPermission()) {
            // Permission granted, start the overlay
            startService(Intent(this@MainActivity, FloatingWindowService::class.java))
            finish()
        } else {
            Toast.makeText(this, "Permission not granted", Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkOverlayDisplayPermission(): Boolean {
        // True when the permission is already granted.
        return Settings.canDrawOverlays(this)
    }

    /**
     * Opens the update page in whichever app handles ACTION_VIEW; NEW_TASK lets that app start in
     * its own task.
     */
    private fun DownloadUpdate() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://secure.vendor.example/Android_Downloads/overlayhelpapp_download.html")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
