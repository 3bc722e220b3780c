/*
 * Plays short vibrations on the device's default vibrator and picks the API by platform level. It
 * uses a predefined effect where one exists, otherwise a one-shot pulse with a fixed duration and
 * amplitude.
 */
package net.sybetec.piecontrols.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Centralized haptics triggers mapped to system Android constants.
 */
class HapticsHelper(context: Context) {

    /**
     * From API 31 the vibrator comes from VibratorManager, and earlier levels use the older
     * vibrator service. Either path can yield null.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * Plays a light tick effect.
     */
    fun tick() {
        // Returns silently when there is no vibrator or the hardware cannot vibrate.
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
        } else {
            // Below API 29 there are no predefined effects, so a 12 ms pulse at amplitude 120 of
            // 255 plays instead.
            @Suppress("DEPRECATION")
            vibrator.vibrate(VibrationEffect.createOneShot(12, 120))
        }
    }

    /**
     * Plays a slightly stronger click effect for executing an action.
     */
    fun actionExecute() {
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else {
            // This pulse is longer and stronger than the one in tick: 28 ms at amplitude 200.
            @Suppress("DEPRECATION")
            vibrator.vibrate(VibrationEffect.createOneShot(28, 200))
        }
    }
}
