/*
 * Keeps the edge-trigger overlay windows in step with the stored configuration and runs the action
 * a pie gesture picks. onServiceConnected builds the single PieMenuView and starts collecting
 * configFlow on the main scope. Each emission reaches applyConfig, which adds, relays out or
 * removes trigger windows and then updates the pie. A touch-down on a trigger calls openPie, which
 * attaches the pie window if needed; the trigger's touch listener forwards the rest of that
 * gesture to the pie, and the pie calls back runAction and dismissPie. stop undoes all of this and
 * is called from both onUnbind and onDestroy.
 */
package net.sybetec.piecontrols.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import net.sybetec.piecontrols.model.EdgePosition
import net.sybetec.piecontrols.model.PieAction
import net.sybetec.piecontrols.model.PieConfig
import net.sybetec.piecontrols.util.FlashlightController
import net.sybetec.piecontrols.util.HapticsHelper
import net.sybetec.piecontrols.util.PiePreferencesManager
import net.sybetec.piecontrols.view.EdgeTriggerView
import net.sybetec.piecontrols.view.PieMenuView

/**
 * Keeps one edge trigger per enabled edge on screen, following the live configuration; a touch on
 * a trigger opens the pie, the rest of that gesture drives it, and the release runs the picked
 * action.
 */
class PieAccessibilityService : AccessibilityService() {

    /**
     * Main-thread scope, so the config collector and every WindowManager call it makes run on the
     * UI thread; stop cancels it.
     */
    private val scope = MainScope()
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private lateinit var flashlightController: FlashlightController
    /**
     * Trigger views currently added to the window manager, one per edge; applyConfig keeps its
     * keys equal to the active edges.
     */
    private val triggers = mutableMapOf<EdgePosition, EdgeTriggerView>()
    /**
     * Created once in onServiceConnected and reused for every open; openPie and dismissPie both
     * tolerate it still being null.
     */
    private var pieMenu: PieMenuView? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        val preferences = PiePreferencesManager.getInstance(this)
        flashlightController = FlashlightController(this)
        pieMenu = PieMenuView(this, preferences.config, HapticsHelper(this), ::runAction, ::dismissPie)
        // The collector lives as long as the scope, and applyConfig does all trigger setup,
        // including the first.
        scope.launch { preferences.configFlow.collect(::applyConfig) }
    }

    private fun applyConfig(config: PieConfig) {
        // A disabled pie is treated as an empty edge set, so the removal step below takes down
        // every trigger.
        val edges = if (config.isEnabled) config.enabledEdges else emptySet()
        (triggers.keys - edges).forEach { windowManager.removeView(triggers.remove(it)) }
        // Existing triggers are updated in place rather than recreated, so only newly enabled
        // edges get new windows.
        for (edge in edges) {
            val trigger = triggers[edge]
            if (trigger != null) {
                trigger.updateConfig(config)
                // Size and position come from the width, height and offset settings, so every
                // emission relays out the window, even when only unrelated fields changed.
                windowManager.updateViewLayout(trigger, triggerLayout(edge, config))
            } else {
                // The listener set next returns false for ACTION_DOWN, so the view's own touch
                // handling sees it and calls openPie. Each later event goes to the pie, and only
                // events the pie declines fall through to the view.
                val view = EdgeTriggerView(this, edge, config, ::openPie)
                // EdgeTriggerView reacts to ACTION_DOWN only; the rest of the gesture it keeps
                // receiving is the pie's.
                view.setOnTouchListener { _, event ->
                    event.actionMasked != MotionEvent.ACTION_DOWN && pieMenu?.handleTouchEvent(event) == true
                }
                triggers[edge] = view
                windowManager.addView(view, triggerLayout(edge, config))
            }
        }
        // Runs after the triggers are settled; the pie was built with the config read in
        // onServiceConnected and from here follows each emission.
        pieMenu?.updateConfig(config)
    }

    /** Side strips are centred at the vertical offset; the bottom strip is centred horizontally. */
    private fun triggerLayout(edge: EdgePosition, config: PieConfig): WindowManager.LayoutParams {
        val metrics = resources.displayMetrics
        // The dp setting in pixels, truncated; it is the width of a side strip and the height of
        // the bottom strip.
        val thickness = (config.triggerWidthDp * metrics.density).toInt()
        if (edge == EdgePosition.BOTTOM) {
            // The bottom strip's length uses the same fraction, but of the screen width, and it
            // takes no offset.
            return overlayLayout((metrics.widthPixels * config.triggerHeightPercent).toInt(), thickness).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
        }
        val length = (metrics.heightPixels * config.triggerHeightPercent).toInt()
        return overlayLayout(thickness, length).apply {
            // LEFT and RIGHT are absolute gravities, so the strips stay on the physical edges in
            // right-to-left layouts.
            gravity = Gravity.TOP or if (edge == EdgePosition.LEFT) Gravity.LEFT else Gravity.RIGHT
            // Centres the strip at the offset. Example: a 2000 px tall screen with height and
            // offset fractions of 0.5 gives a 1000 px strip and y = 1000 − 500 = 500.
            y = (metrics.heightPixels * config.triggerVerticalOffsetPercent - length / 2f).toInt()
        }
    }

    /**
     * FLAG_NOT_FOCUSABLE leaves key input with the app underneath; TYPE_ACCESSIBILITY_OVERLAY is
     * the window type an accessibility service adds through its own WindowManager.
     */
    private fun overlayLayout(width: Int, height: Int, extraFlags: Int = 0) = WindowManager.LayoutParams(
        width, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or extraFlags,
        PixelFormat.TRANSLUCENT
    )

    private fun openPie(rawX: Float, rawY: Float, edge: EdgePosition) {
        val pie = pieMenu ?: return
        // A pie whose dismiss is still running is attached already; openAt cancels that dismiss.
        pie.openAt(rawX, rawY, edge)
        // Adding a view that is already attached would throw, so a second open during a running
        // dismiss adds no second window.
        if (pie.parent == null) {
            // The pie is only drawn; the trigger forwards it the gesture.
            val matchParent = WindowManager.LayoutParams.MATCH_PARENT
            // Full screen, so the pie can be drawn anywhere around the touch point.
            windowManager.addView(pie, overlayLayout(matchParent, matchParent, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE))
        }
    }

    /** Dismissal can be asked for more than once: only an attached pie is removed. */
    private fun dismissPie() {
        pieMenu?.takeIf { it.parent != null }?.let(windowManager::removeView)
    }

    private fun runAction(action: PieAction) {
        when (action) {
            PieAction.BACK -> performGlobalAction(GLOBAL_ACTION_BACK)
            PieAction.HOME -> performGlobalAction(GLOBAL_ACTION_HOME)
            PieAction.RECENTS -> performGlobalAction(GLOBAL_ACTION_RECENTS)
            PieAction.NOTIFICATIONS -> performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS)
            PieAction.QUICK_SETTINGS -> performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS)
            PieAction.LOCK_SCREEN -> performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
            PieAction.SCREENSHOT -> performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT)
            PieAction.FLASHLIGHT -> flashlightController.toggle()
            // When the package has no launch intent, for instance when it is not installed, the
            // app drawer intent is started instead. FLAG_ACTIVITY_NEW_TASK is required because the
            // start comes from a service, not an activity.
            PieAction.QUICKDRAW -> startActivity(
                (packageManager.getLaunchIntentForPackage(QUICKDRAW_PACKAGE) ?: Intent(Intent.ACTION_ALL_APPS))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Events are not used; the service exists for its overlay windows and global actions.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        stop()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    /**
     * On a second run the scope is already cancelled, the map is empty and dismissPie finds no
     * attached pie, so nothing is removed twice.
     */
    private fun stop() {
        // Cancelling first stops further emissions from re-adding triggers while they are being
        // removed.
        scope.cancel()
        triggers.values.forEach(windowManager::removeView)
        triggers.clear()
        dismissPie()
    }

    companion object {
        /** The QuickDraw companion app, launched when installed. */
        const val QUICKDRAW_PACKAGE = "net.sybetec.quickdraw"
    }
}
