/*
 * Holds the pie settings as one PieConfig kept in a StateFlow and mirrored to SharedPreferences.
 * The constructor reads every key once to seed the flow. After that, reads come from the flow, and
 * each updateConfig call replaces the value and writes all keys back. Stored values that are
 * missing, unknown or empty fall back to defaults on load. getInstance hands out a single shared
 * instance, so every caller observes the same flow.
 */
package net.sybetec.piecontrols.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.sybetec.piecontrols.model.EdgePosition
import net.sybetec.piecontrols.model.PieAction
import net.sybetec.piecontrols.model.PieConfig
import net.sybetec.piecontrols.model.PieSliceItem

/**
 * Centralized repository for managing radial settings.
 * Backed by SharedPreferences and exposed via reactive Kotlin StateFlow updates.
 */
class PiePreferencesManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Must stay below prefs, because loadConfig reads prefs while this initializer runs and Kotlin
     * initializes properties in declaration order.
     */
    private val _configFlow = MutableStateFlow(loadConfig())
    val configFlow: StateFlow<PieConfig> = _configFlow.asStateFlow()

    /**
     * Direct synchronous snapshot of active settings configuration.
     */
    val config: PieConfig
        get() = _configFlow.value

    /**
     * Applies the update to the current configuration, publishes and persists the result.
     */
    fun updateConfig(update: (PieConfig) -> PieConfig) {
        // The update function receives the current value. Collectors see the new config before it
        // is saved, and apply() writes to disk asynchronously.
        val nextConfig = update(_configFlow.value)
        _configFlow.value = nextConfig
        saveConfig(nextConfig)
    }

    private fun loadConfig(): PieConfig {
        val isEnabled = prefs.getBoolean(KEY_ENABLED, true)
        
        // getStringSet is nullable in its signature, hence the second fallback to the same two
        // ids.
        val edgesSet = prefs.getStringSet(KEY_EDGES, setOf("left", "right")) ?: setOf("left", "right")
        // Ids with no matching EdgePosition are dropped. If none match, both LEFT and RIGHT are
        // enabled.
        val enabledEdges = edgesSet.mapNotNull { id -> EdgePosition.entries.find { it.id == id } }.toSet()
            .ifEmpty { setOf(EdgePosition.LEFT, EdgePosition.RIGHT) }

        // These defaults apply only when a key has never been written.
        val triggerWidth = prefs.getFloat(KEY_TRIGGER_WIDTH, 24f)
        val triggerHeight = prefs.getFloat(KEY_TRIGGER_HEIGHT, 0.5f)
        val triggerOffset = prefs.getFloat(KEY_TRIGGER_OFFSET, 0.5f)

        val innerRadius = prefs.getFloat(KEY_INNER_RADIUS, 55f)
        val outerRadius = prefs.getFloat(KEY_OUTER_RADIUS, 145f)

        val hapticFeedback = prefs.getBoolean(KEY_HAPTICS, true)
        val showEdgeIndicator = prefs.getBoolean(KEY_SHOW_INDICATOR, true)

        val slicesStr = prefs.getString(KEY_SLICES, null)
        // Example: a stored "a, b" splits to "a" and " b", and trimming lets " b" match an id of
        // "b". Ids with no PieAction are dropped. If none remain, or the string is null or blank,
        // the default slices are used. Order and repeats are kept.
        val slices = if (!slicesStr.isNullOrBlank()) {
            slicesStr.split(",").mapNotNull { id -> 
                PieAction.entries.find { it.id == id.trim() }
            }.ifEmpty { PieAction.defaultSlices() }
        } else {
            PieAction.defaultSlices()
        }.map { PieSliceItem(action = it) }

        return PieConfig(
            isEnabled = isEnabled,
            enabledEdges = enabledEdges,
            triggerWidthDp = triggerWidth,
            triggerHeightPercent = triggerHeight,
            triggerVerticalOffsetPercent = triggerOffset,
            innerRadiusDp = innerRadius,
            outerRadiusDp = outerRadius,
            hapticFeedback = hapticFeedback,
            showEdgeIndicator = showEdgeIndicator,
            slices = slices
        )
    }

    private fun saveConfig(config: PieConfig) {
        // Every field is written, not just the changed ones. Slices are joined with commas so that
        // loadConfig can split them back in the same order.
        prefs.edit()
            .putBoolean(KEY_ENABLED, config.isEnabled)
            .putStringSet(KEY_EDGES, config.enabledEdges.map { it.id }.toSet())
            .putFloat(KEY_TRIGGER_WIDTH, config.triggerWidthDp)
            .putFloat(KEY_TRIGGER_HEIGHT, config.triggerHeightPercent)
            .putFloat(KEY_TRIGGER_OFFSET, config.triggerVerticalOffsetPercent)
            .putFloat(KEY_INNER_RADIUS, config.innerRadiusDp)
            .putFloat(KEY_OUTER_RADIUS, config.outerRadiusDp)
            .putBoolean(KEY_HAPTICS, config.hapticFeedback)
            .putBoolean(KEY_SHOW_INDICATOR, config.showEdgeIndicator)
            .putString(KEY_SLICES, config.slices.joinToString(",") { it.action.id })
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "pie_controls_prefs"

        private const val KEY_ENABLED = "pref_enabled"
        private const val KEY_EDGES = "pref_edges"
        private const val KEY_TRIGGER_WIDTH = "pref_trigger_width"
        private const val KEY_TRIGGER_HEIGHT = "pref_trigger_height"
        private const val KEY_TRIGGER_OFFSET = "pref_trigger_offset"
        private const val KEY_INNER_RADIUS = "pref_inner_radius"
        private const val KEY_OUTER_RADIUS = "pref_outer_radius"
        private const val KEY_HAPTICS = "pref_haptics"
        private const val KEY_SHOW_INDICATOR = "pref_show_indicator"
        private const val KEY_SLICES = "pref_slices"

        @Volatile
        private var instance: PiePreferencesManager? = null

        /**
         * The volatile read skips the lock once an instance exists. The second null check inside
         * synchronized stops two threads from each creating one. Using applicationContext keeps
         * the singleton from holding a short-lived context such as an Activity.
         */
        fun getInstance(context: Context): PiePreferencesManager {
            return instance ?: synchronized(this) {
                instance ?: PiePreferencesManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
