/*
 * Runs PieAccessibilityService under Robolectric against stored configs and checks its windows and
 * actions. connect saves a config, creates the service, calls onServiceConnected and idles the
 * main looper so the config collector places the triggers. Gestures are sent as MotionEvents to
 * the LEFT trigger, which forwards them to the pie just as on a device. The shadow window
 * manager's view list shows which windows are attached. Actions are read back from the shadows of
 * the service, the camera manager and the application.
 */
package net.sybetec.piecontrols.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import java.time.Duration
import net.sybetec.piecontrols.model.EdgePosition
import net.sybetec.piecontrols.model.PieAction
import net.sybetec.piecontrols.model.PieConfig
import net.sybetec.piecontrols.model.PieSliceItem
import net.sybetec.piecontrols.util.HapticsHelper
import net.sybetec.piecontrols.util.PiePreferencesManager
import net.sybetec.piecontrols.view.EdgeTriggerView
import net.sybetec.piecontrols.view.PieMenuView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PieAccessibilityServiceTest {

    private lateinit var service: PieAccessibilityService
    /**
     * A getter, so each use calls getInstance again; after the reset in freshPreferences, the
     * first use creates a manager for the current application.
     */
    private val preferences get() = PiePreferencesManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun freshPreferences() {
        // The singleton would otherwise outlive this test's application.
        ReflectionHelpers.setStaticField(PiePreferencesManager::class.java, "instance", null)
    }

    /** Creates and connects the service as the system does, after [beforeConnect]. */
    private fun connect(config: PieConfig, beforeConnect: (PieAccessibilityService) -> Unit = {}) {
        preferences.updateConfig { config }
        // setupService only runs onCreate; onServiceConnected is protected and is normally called
        // by the system on binding, hence the reflective call below.
        service = Robolectric.setupService(PieAccessibilityService::class.java)
        // Runs before onServiceConnected, so a test can prepare system services before the service
        // creates its helpers.
        beforeConnect(service)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Lets the collector launched in onServiceConnected take the first config and add the
        // triggers.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The views the shadow window manager currently holds; removeView drops a view from this list.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    private fun triggers() = windows().filterIsInstance<EdgeTriggerView>()
        .associate { it.edge to it.layoutParams as WindowManager.LayoutParams }

    /** Sends one event to the LEFT trigger, [dx], [dy] from the screen's left middle. */
    private fun touchLeftTrigger(action: Int, dx: Float = 0f, dy: Float = 0f) {
        val trigger = windows().filterIsInstance<EdgeTriggerView>().single { it.edge == EdgePosition.LEFT }
        val y = service.resources.displayMetrics.heightPixels / 2f
        // x is dx from the screen's left edge and y is dy from its vertical middle, where the
        // default LEFT strip is centred.
        trigger.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, dx, y + dy, 0))
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun pieShown() = windows().any { it is PieMenuView }

    private fun swipeLeftTrigger(dx: Float, dy: Float) {
        touchLeftTrigger(MotionEvent.ACTION_DOWN)
        // Lets the pie's main-looper work run for 300 ms before the pie is checked.
        advance(300)
        assertTrue(pieShown())
        touchLeftTrigger(MotionEvent.ACTION_MOVE, dx, dy)
        touchLeftTrigger(MotionEvent.ACTION_UP, dx, dy)
        // The same wait after the release lets the dismiss finish and remove the pie window.
        advance(300)
        assertFalse(pieShown())
    }

    /**
     * With a single slice, the straight-out swipe used below selects it.
     */
    private fun onlySlice(action: PieAction) = PieConfig(slices = listOf(PieSliceItem(action = action)))

    @Test
    fun triggersArePlacedFromTheConfigAndFollowItsChanges() {
        connect(PieConfig())
        val metrics = service.resources.displayMetrics
        // A default PieConfig enables LEFT and RIGHT.
        assertEquals(setOf(EdgePosition.LEFT, EdgePosition.RIGHT), triggers().keys)
        val left = triggers().getValue(EdgePosition.LEFT)
        assertEquals((24 * metrics.density).toInt(), left.width)
        assertEquals(metrics.heightPixels / 2, left.height)
        // These match triggerLayout with a width of 24 dp and height and offset fractions of 0.5:
        // length = h/2 and y = 0.5h − h/4 = h/4.
        assertEquals(metrics.heightPixels / 4, left.y)
        assertEquals(Gravity.TOP or Gravity.RIGHT, triggers().getValue(EdgePosition.RIGHT).gravity)

        // RIGHT is removed, BOTTOM is added and LEFT is relaid out in place.
        preferences.updateConfig {
            it.copy(enabledEdges = setOf(EdgePosition.LEFT, EdgePosition.BOTTOM), triggerWidthDp = 30f, triggerHeightPercent = 0.25f)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(EdgePosition.LEFT, EdgePosition.BOTTOM), triggers().keys)
        assertEquals(metrics.heightPixels / 4, triggers().getValue(EdgePosition.LEFT).height)
        val bottom = triggers().getValue(EdgePosition.BOTTOM)
        // The bottom strip's length is the height fraction applied to the screen width, and its
        // thickness becomes its height.
        assertEquals(listOf(metrics.widthPixels / 4, (30 * metrics.density).toInt()), listOf(bottom.width, bottom.height))

        preferences.updateConfig { it.copy(isEnabled = false) }
        shadowOf(Looper.getMainLooper()).idle()
        // Disabling removes every trigger and leaves no pie, so the window list is empty.
        assertEquals(emptyList<View>(), windows())
    }

    @Test
    fun releaseOverASliceRunsItsGlobalAction() {
        connect(PieConfig())
        // Straight out from the left edge is the middle of seven slices: NOTIFICATIONS.
        swipeLeftTrigger(100f, 0f)
        // globalActionsPerformed records each performGlobalAction call in order.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun releaseInTheCentreRunsNothing() {
        connect(PieConfig())
        // A release 10 px from where the touch went down ends inside the pie's inner radius, so no
        // action runs.
        swipeLeftTrigger(10f, 0f)
        assertEquals(emptyList<Int>(), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun aReopenDuringTheDismissKeepsThePieAndARepeatedDismissIsHarmless() {
        connect(PieConfig())
        touchLeftTrigger(MotionEvent.ACTION_DOWN)
        advance(300)
        // The release starts the dismiss, and no time passes before the next touch.
        touchLeftTrigger(MotionEvent.ACTION_UP)
        // The reopen cancels the running dismiss.
        touchLeftTrigger(MotionEvent.ACTION_DOWN)
        advance(300)
        assertTrue(pieShown())
        // A second release restarts the dismiss.
        touchLeftTrigger(MotionEvent.ACTION_UP)
        // This extra release must not try to remove the pie a second time.
        touchLeftTrigger(MotionEvent.ACTION_UP)
        advance(300)
        assertFalse(pieShown())
    }

    @Test
    fun aReopenCancelsTheRunningDismissWithoutAskingForDismissal() {
        var dismissals = 0
        val app = RuntimeEnvironment.getApplication()
        // Built without a service, with a dismiss callback that only counts, so the count shows
        // whether dismissal was ever asked for.
        val pie = PieMenuView(app, PieConfig(), HapticsHelper(app), {}, { dismissals++ })
        pie.openAt(0f, 1000f, EdgePosition.LEFT)
        advance(300)
        pie.handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 1000f, 0))
        pie.openAt(0f, 1000f, EdgePosition.LEFT)
        advance(300)
        // The second openAt came before the dismiss could finish, so the callback never ran.
        assertEquals(0, dismissals)
    }

    @Test
    @Config(qualifiers = "+land")
    fun aPieTallerThanALandscapeScreenStillOpens() {
        // 180 dp is the outer-radius slider's maximum; in landscape this pie is taller than the
        // screen.
        connect(PieConfig(outerRadiusDp = 180f))
        touchLeftTrigger(MotionEvent.ACTION_DOWN)
        // Checked right after the down with no wait, since openPie attaches the window at once.
        assertTrue(pieShown())
    }

    @Test
    fun flashlightSliceSwitchesTheTorch() {
        // The camera is registered before onServiceConnected creates the FlashlightController.
        connect(onlySlice(PieAction.FLASHLIGHT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(it.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        }
        swipeLeftTrigger(100f, 0f)
        // Camera "0" is the only camera registered.
        assertTrue(shadowOf(service.getSystemService(CameraManager::class.java)).getTorchMode("0"))
    }

    @Test
    fun quickDrawWithoutTheCompanionOpensTheAppDrawer() {
        connect(onlySlice(PieAction.QUICKDRAW))
        swipeLeftTrigger(100f, 0f)
        // No package named by QUICKDRAW_PACKAGE is installed here, so the fallback intent is
        // started.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_ALL_APPS, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
