package au.net.welvedor.workshopprohelpoverlay

import android.graphics.Color
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(permission: Boolean): MainActivity {
        ShadowSettings.setCanDrawOverlays(permission)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun launchScreenShowsVersionAndPermissionState() {
        for (permission in listOf(false, true)) {
            val activity = start(permission)
            assertEquals("1.00.00", activity.findViewById<TextView>(R.id.txtVerHeading).text.toString())
            val status = activity.findViewById<TextView>(R.id.txtPermissionStatus)
            assertEquals(if (permission) "Allowed" else "Denied", status.text.toString())
            assertEquals(if (permission) Color.GREEN else Color.RED, status.currentTextColor)
            assertEquals(!permission, activity.findViewById<Button>(R.id.btnEnablePermission).isEnabled)
        }
    }
}
