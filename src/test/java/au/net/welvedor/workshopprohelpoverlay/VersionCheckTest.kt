/*
 * Tests the version check MainActivity makes at start against VersionApiServer, a local HTTPS
 * server answering for product 4. A version newer than the app's shows an "Update detected" dialog
 * instead of starting the overlay: its positive button opens the download page and its negative
 * button starts the overlay. A matching version starts the overlay at once. The server is started
 * once per JVM and its table is cleared after each test, so each test sets the version it needs.
 */
package au.net.welvedor.workshopprohelpoverlay

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import au.net.welvedor.workshopprohelpoverlay.api.ApiRepository
import au.net.welvedor.workshopprohelpoverlay.api.NetworkModule
import au.net.welvedor.workshopprohelpoverlay.stubs.VersionApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    @Before
    fun serve() {
        VersionApiServer.start()
        // With overlays allowed, no permission dialog appears, which
        // currentVersionGoesStraightToTheOverlay relies on when it expects no dialog at all.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun forget() {
        VersionApiServer.versions.clear()
    }

    private fun startWithUpdate(): Pair<MainActivity, AlertDialog> {
        // "1.00.01" is newer than the app's own 1.00.00, so an update is reported.
        VersionApiServer.versions[4] = "1.00.01"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update detected", latestDialogTitle())
        // While the dialog is up, the overlay isn't started and the activity stays open.
        assertNull(shadowOf(activity).nextStartedService)
        assertFalse(activity.isFinishing)
        return activity to dialog
    }

    @Test
    fun newerVersionOffersTheDownloadOrTheOverlay() {
        val (downloading, download) = startWithUpdate()
        download.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val page = shadowOf(downloading).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://secure.vendor.example/Android_Downloads/overlayhelpapp_download.html", page.dataString)

        val (cancelling, cancel) = startWithUpdate()
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(FloatingWindowService::class.java.name, shadowOf(cancelling).nextStartedService.component!!.className)
        assertTrue(cancelling.isFinishing)
    }

    @Test
    fun currentVersionGoesStraightToTheOverlay() {
        VersionApiServer.versions[4] = "1.00.00"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The request path shows which product id the activity asked about.
        assertTrue(VersionApiServer.requests.contains("/Home/getSoftwareVersion/4"))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(FloatingWindowService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownProductGivesNoVersion() {
        // The repository is called without an activity here, so NetworkModule is initialised with
        // the application first.
        NetworkModule.init(RuntimeEnvironment.getApplication())
        // The server answers 404 for product 99, which fetchVersion must turn into null rather
        // than an error.
        assertNull(runBlocking { ApiRepository().fetchVersion(99) })
        assertTrue(VersionApiServer.requests.contains("/Home/getSoftwareVersion/99"))
    }
}
