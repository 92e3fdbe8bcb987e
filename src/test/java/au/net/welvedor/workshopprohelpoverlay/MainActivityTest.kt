/*
 * Robolectric tests of MainActivity's launch screen. start sets whether overlays may be drawn
 * before the activity is built through setup, so the permission status and the dialogs raised at
 * creation follow that setting. Outcomes are read from shadows, whose queues of started activities
 * and services are popped as they are checked. assertStartedOverlay is the shared success state:
 * FloatingWindowService has been started and the activity is finishing. latestDialogTitle is also
 * used by VersionCheckTest.
 */
package au.net.welvedor.workshopprohelpoverlay

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The title of the latest androidx.appcompat dialog. */
fun latestDialogTitle(): String =
    (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(permission: Boolean): MainActivity {
        // This is set before the activity is built, because the status asserted right after setup
        // must reflect it.
        ShadowSettings.setCanDrawOverlays(permission)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun assertStartedOverlay(activity: MainActivity) {
        assertEquals(FloatingWindowService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchScreenShowsVersionAndPermissionState() {
        // For both states the heading shows the version without a "v", the status shows green for
        // allowed and red for denied, and the enable button is enabled only while permission is
        // denied.
        for (permission in listOf(false, true)) {
            val activity = start(permission)
            assertEquals("1.00.00", activity.findViewById<TextView>(R.id.txtVerHeading).text.toString())
            val status = activity.findViewById<TextView>(R.id.txtPermissionStatus)
            assertEquals(if (permission) "Allowed" else "Denied", status.text.toString())
            assertEquals(if (permission) Color.GREEN else Color.RED, status.currentTextColor)
            assertEquals(!permission, activity.findViewById<Button>(R.id.btnEnablePermission).isEnabled)
        }
    }

    @Test
    fun permissionIsAskedThroughTheSettingsScreen() {
        val activity = start(false)
        // The dialog's positive button asks the settings screen for this package's overlay
        // permission. The result is always RESULT_CANCELED here, so the outcome must follow the
        // permission setting and not the result code.
        for (granted in listOf(false, true)) {
            assertEquals("Screen Overlay Permission Needed", latestDialogTitle())
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idles the looper so the work posted by the click runs before the started activity is
            // read.
            ShadowLooper.idleMainLooper()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
            assertEquals("package:au.net.welvedor.workshopprohelpoverlay", request.intent.dataString)

            ShadowSettings.setCanDrawOverlays(granted)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            if (granted) {
                assertStartedOverlay(activity)
            } else {
                assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast())
                assertNull(shadowOf(activity).nextStartedService)
                assertFalse(activity.isFinishing)
                // This tap raises the permission dialog again, which the next pass of the loop
                // checks.
                activity.findViewById<Button>(R.id.btnEnablePermission).performClick()
            }
        }
    }

    @Test
    fun startButtonStartsTheOverlayOnceAllowed() {
        // Permission is granted only after creation, so btnStart must check it again when it is
        // tapped.
        val activity = start(false)
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<Button>(R.id.btnStart).performClick()
        assertStartedOverlay(activity)
    }

    @Test
    fun updateButtonOpensTheDownloadPage() {
        // The download page opens even while permission is denied, and it opens in a new task.
        val activity = start(false)
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://secure.vendor.example/Android_Downloads/overlayhelpapp_download.html", page.dataString)
        assertTrue(page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun runningOverlayIsStoppedAtStart() {
        // With no running services reported, nothing is stopped.
        start(true)
        assertNull(shadowOf(app).nextStoppedService)

        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, FloatingWindowService::class.java)
        // Once ActivityManager reports FloatingWindowService as running, the next launch must stop
        // it.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        start(true)
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun bootStartsTheLaunchScreenInANewTask() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The looper is idled so the broadcast is delivered before the started activity is read.
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
