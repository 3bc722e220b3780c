/*
 * Defines the actions a pie slice can hold. Each action pairs a string id with title and icon
 * resources and a plain-text description. The companion looks an action up by its id and supplies
 * the default set of actions.
 */
package net.sybetec.piecontrols.model

import net.sybetec.piecontrols.R

/**
 * fromId matches the id exactly, so the comparison is case-sensitive.
 */
enum class PieAction(val id: String, val titleRes: Int, val iconRes: Int, val description: String) {
    BACK("back", R.string.action_back, R.drawable.ic_back, "Simulate Android back key"),
    HOME("home", R.string.action_home, R.drawable.ic_home, "Navigate directly to home screen"),
    RECENTS("recents", R.string.action_recents, R.drawable.ic_recents, "Open recent apps overview"),
    NOTIFICATIONS("notifications", R.string.action_notifications, R.drawable.ic_notifications, "Pull down system notifications shade"),
    SCREENSHOT("screenshot", R.string.action_screenshot, R.drawable.ic_screenshot, "Capture an instant screenshot (Android 9+)"),
    FLASHLIGHT("flashlight", R.string.action_flashlight, R.drawable.ic_flashlight, "Toggle device torch / flashlight"),
    QUICKDRAW("quickdraw", R.string.action_quickdraw, R.drawable.ic_quickdraw, "Launch QuickDraw companion or fast app drawer"),
    QUICK_SETTINGS("quick_settings", R.string.action_quick_settings, R.drawable.ic_quick_settings, "Expand quick settings panel"),
    LOCK_SCREEN("lock_screen", R.string.action_lock_screen, R.drawable.ic_lock, "Lock the screen immediately");

    companion object {
        fun fromId(id: String): PieAction {
            // Any id that matches no entry maps to BACK, so a bad id still yields a usable action.
            return values().find { it.id == id } ?: BACK
        }

        /**
         * Returns seven of the nine actions, leaving out QUICK_SETTINGS and LOCK_SCREEN. PieConfig
         * builds its default slices from this list.
         */
        fun defaultSlices(): List<PieAction> {
            return listOf(
                BACK,
                HOME,
                RECENTS,
                NOTIFICATIONS,
                SCREENSHOT,
                FLASHLIGHT,
                QUICKDRAW
            )
        }
    }
}
