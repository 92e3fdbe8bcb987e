/*
 * Robolectric tests that drive FloatingWindowService through its windows: start builds and starts
 * the service, idles the main looper, and picks the one window holding btnInstructions. tap,
 * tapOption and drag each act on a view and then idle the looper again, so every assertion reads
 * state after the service's handlers have run. Windows come from the shadow window manager, and an
 * option window is any window that holds btnOption. Positions are the x and y of each window's
 * WindowManager.LayoutParams, so the checks compare where the service placed a window, not where
 * it was drawn.
 */
package au.net.welvedor.workshopprohelpoverlay

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import au.net.welvedor.workshopprohelpoverlay.stubs.WorkshopManagerProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingWindowServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val screen get() = app.resources.displayMetrics
    private val options = listOf("Help with License Renewal", "Help with Calibration", "Help with Updating Apps")
    /**
     * Kept so that the next start destroys the service built before it, since walkGuide and
     * closeAsksFirstAndBackRestores call start more than once in a test.
     */
    private var controller: ServiceController<FloatingWindowService>? = null
    private lateinit var window: View

    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private fun optionWindows() = windows().filter { it.findViewById<View>(R.id.btnOption) != null }
    private fun place(view: View) = (view.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }
    private fun text() = window.findViewById<Button>(R.id.btnInstructions).text.toString()
    /**
     * The idle window sits a 24th of the width and an 8th of the height in from the top left; on a
     * 1200 by 1920 screen that is 50 to 240.
     */
    private val idlePlace get() = screen.widthPixels / 24 to screen.heightPixels / 8

    private fun start(): FloatingWindowService {
        controller?.destroy()
        controller = Robolectric.buildService(FloatingWindowService::class.java).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        // single throws unless exactly one window holds btnInstructions, so the service destroyed
        // by the line above must have left no such window behind.
        window = windows().single { it.findViewById<View>(R.id.btnInstructions) != null }
        return controller!!.get()
    }

    private fun tap(id: Int) {
        window.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun tapOption(index: Int) {
        optionWindows()[index].findViewById<Button>(R.id.btnOption).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun drag(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        ShadowLooper.idleMainLooper()
    }

    private fun installApp(packageName: String) {
        val launcher = ComponentName(packageName, "$packageName.LaunchActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Opens the option's guide and taps through it; the texts of its steps. */
    private fun walkGuide(option: Int): List<String> {
        start()
        tap(R.id.btnInstructions)
        tapOption(option)
        val steps = mutableListOf<String>()
        // Steps are collected until the main button shows the idle text again, so the list holds
        // every step's text and never the idle text.
        while (text() != "Tap for Help") {
            steps.add(text())
            tap(R.id.btnInstructions)
        }
        // Finishing a guide must put the window back in its idle place with no options showing.
        assertEquals(idlePlace, place(window))
        assertTrue(optionWindows().isEmpty())
        return steps
    }

    private fun assertOptionsBeside(right: Boolean) {
        val shown = optionWindows()
        assertEquals(options, shown.map { it.findViewById<Button>(R.id.btnOption).text.toString() })
        val (x, y) = place(window)
        shown.forEachIndexed { index, option ->
            val optionX = if (right) x + window.width + 10 else x - option.width - 10
            assertEquals(optionX to y + option.height * index, place(option))
        }
    }

    @Test
    fun windowStartsIdleAndIsDraggedWithinTheScreen() {
        start()
        assertEquals("Tap for Help", text())
        assertEquals("v1.00.00", window.findViewById<TextView>(R.id.txtVersion).text.toString())
        assertEquals(idlePlace, place(window))

        // The options are opened before the drag so that the test also checks that they follow the
        // window.
        tap(R.id.btnInstructions)
        drag(MotionEvent.ACTION_DOWN, 1f, 1f)
        // A move far past the bottom right corner is clamped so the whole window stays on screen,
        // and the options then flip to its left side.
        drag(MotionEvent.ACTION_MOVE, 5000f, 5000f)
        assertEquals(screen.widthPixels - window.width to screen.heightPixels - window.height, place(window))
        assertOptionsBeside(right = false)
        drag(MotionEvent.ACTION_MOVE, -5000f, -5000f)
        assertEquals(0 to 0, place(window))
        assertOptionsBeside(right = true)
    }

    @Test
    fun mainButtonShowsAndHidesTheOptions() {
        start()
        // The options must hide whether the main button or btnBack is tapped.
        for (hide in listOf(R.id.btnInstructions, R.id.btnBack)) {
            tap(R.id.btnInstructions)
            assertEquals("Tap to Hide Options", text())
            assertOptionsBeside(right = true)
            tap(hide)
            assertTrue(optionWindows().isEmpty())
            assertEquals("Tap for Help", text())
        }
    }

    @Test
    fun licenceGuideFollowsTheStoredExpiry() {
        // With no provider registered yet, the licence guide has eight steps.
        assertEquals(8, walkGuide(0).size)
        val provider = Robolectric.setupContentProvider(WorkshopManagerProvider::class.java, "au.net.welvedor.workshopmanager.brakeProExpiry")
        val uri = Uri.parse("content://au.net.welvedor.workshopmanager.brakeProExpiry/brakeProExpiry")
        // An expiry of "NULL" still gives eight steps, while a real date gives six. Each insert
        // replaces the provider's single brakeProExpiry row, and both versions of the guide begin
        // with the same first step.
        for ((expiry, steps) in listOf("NULL" to 8, "2027-06-30" to 6)) {
            provider.insert(uri, ContentValues().apply { put("key", "brakeProExpiry"); put("value", expiry) })
            val guide = walkGuide(0)
            assertEquals(steps, guide.size)
            assertTrue(guide.first().startsWith("1. Tap here to open Workshop Manager App."))
        }
    }

    @Test
    fun licenceGuideOpensWorkshopManagerAndStepsBack() {
        // Registers a launcher activity for the package, so the service can find something to
        // open.
        installApp("au.net.welvedor.workshopmanager")
        start()
        tap(R.id.btnInstructions)
        tapOption(0)
        assertTrue(optionWindows().isEmpty())
        // Opening the guide starts no app; the app is only started when the first step is tapped.
        assertNull(shadowOf(app).nextStartedActivity)

        tap(R.id.btnInstructions)
        assertTrue(text().startsWith("2. Wait for the Workshop Manager App"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("au.net.welvedor.workshopmanager.LaunchActivity", opened.component!!.className)
        // assertEquals requires exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.flags)
        assertEquals(1370 to 200, place(window))

        // Back from step two returns to step one without starting the app again, and back from
        // step one returns to the idle place with the options shown.
        tap(R.id.btnBack)
        assertTrue(text().startsWith("1. Tap here to open Workshop Manager App."))
        assertNull(shadowOf(app).nextStartedActivity)
        tap(R.id.btnBack)
        assertEquals(idlePlace, place(window))
        assertOptionsBeside(right = true)
    }

    @Test
    fun calibrationAndUpdatesGuidesOpenTheirApps() {
        installApp("au.net.welvedor.brakepro")
        assertEquals(3, walkGuide(1).size)
        // nextStartedActivity pops the queue, so each guide is checked against the activity it
        // started, and the final assertNull proves that nothing else was started.
        assertEquals("au.net.welvedor.brakepro", shadowOf(app).nextStartedActivity.component!!.packageName)

        assertEquals(4, walkGuide(2).size)
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://www.vendor.example/product/workshop-pro-10/", page.dataString)
        assertTrue(page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun closeAsksFirstAndBackRestores() {
        start()
        tap(R.id.btnInstructions)
        val before = place(window)
        // Integer division centres the window; on a 1080 wide screen with a 200 wide window, x is
        // 540 minus 100, which is 440.
        val centre = screen.widthPixels / 2 - window.width / 2 to screen.heightPixels / 2 - window.height / 2
        tap(R.id.btnClose)
        assertEquals(centre, place(window))
        assertTrue(text().startsWith("Close Workshop Pro Help Overlay?"))
        assertTrue(optionWindows().isEmpty())

        tap(R.id.btnBack)
        assertEquals(before, place(window))
        assertOptionsBeside(right = true)

        // Each confirm button is tested on a new service; either one must stop the service itself
        // and remove every window.
        for (confirm in listOf(R.id.btnInstructions, R.id.btnClose)) {
            val service = start()
            tap(R.id.btnClose)
            tap(confirm)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertTrue(windows().isEmpty())
        }
    }
}
