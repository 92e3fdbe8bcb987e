/*
 * Checks that button_first leads from FirstFragment to SecondFragment and that button_second leads
 * back, inside the nav_host_fragment host. Overlays are disallowed first, and the looper is idled
 * after each click so the navigation has finished before the shown fragment is read.
 */
package au.net.welvedor.workshopprohelpoverlay

import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun screensNavigateToEachOther() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // This is a lambda rather than a value, so that each call reads the fragment the host
        // shows after the latest navigation.
        val shown = { host.childFragmentManager.primaryNavigationFragment as Fragment }

        assertTrue(shown() is FirstFragment)
        shown().requireView().findViewById<Button>(R.id.button_first).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(shown() is SecondFragment)
        shown().requireView().findViewById<Button>(R.id.button_second).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(shown() is FirstFragment)
    }
}
