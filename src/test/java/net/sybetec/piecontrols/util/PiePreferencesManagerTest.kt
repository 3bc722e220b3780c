/*
 * Checks that PiePreferencesManager keeps its config in the "pie_controls_prefs" shared
 * preferences and parses it back when a manager is built. Each check makes a fresh manager to
 * read, so values come from storage rather than from the writing instance. Unreadable stored ids
 * are dropped one by one, and an edge or slice list left empty falls back to defaults.
 */
package net.sybetec.piecontrols.util

import android.content.Context
import net.sybetec.piecontrols.model.EdgePosition
import net.sybetec.piecontrols.model.PieAction
import net.sybetec.piecontrols.model.PieSliceItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PiePreferencesManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Direct handle on the manager's store, so tests can plant raw values under its keys.
     */
    private val prefs = context.getSharedPreferences("pie_controls_prefs", Context.MODE_PRIVATE)

    @Test
    fun aNewManagerReadsBackWhatTheLastOneSaved() {
        PiePreferencesManager(context).updateConfig {
            it.copy(
                isEnabled = false, enabledEdges = setOf(EdgePosition.BOTTOM), triggerWidthDp = 30f,
                triggerHeightPercent = 0.7f, triggerVerticalOffsetPercent = 0.3f, innerRadiusDp = 40f,
                outerRadiusDp = 160f, hapticFeedback = false, showEdgeIndicator = false,
                slices = listOf(PieSliceItem(action = PieAction.LOCK_SCREEN), PieSliceItem(action = PieAction.HOME))
            )
        }
        // A second instance, so the config is read from storage, not kept in memory.
        val saved = PiePreferencesManager(context).config
        assertEquals(false, saved.isEnabled)
        assertEquals(setOf(EdgePosition.BOTTOM), saved.enabledEdges)
        assertEquals(listOf(30f, 0.7f, 0.3f, 40f, 160f), with(saved) {
            listOf(triggerWidthDp, triggerHeightPercent, triggerVerticalOffsetPercent, innerRadiusDp, outerRadiusDp)
        })
        assertEquals(listOf(false, false), listOf(saved.hapticFeedback, saved.showEdgeIndicator))
        assertEquals(listOf(PieAction.LOCK_SCREEN, PieAction.HOME), saved.slices.map { it.action })
    }

    @Test
    fun unknownIdsAreDroppedAndNothingValidFallsBackToDefaults() {
        // From the edges, "top" is dropped and "bottom" kept; the slice string splits on commas
        // into "home", " bogus" and "back", and only the bogus entry is lost.
        prefs.edit().putStringSet("pref_edges", setOf("top", "bottom")).putString("pref_slices", "home, bogus,back").commit()
        val mixed = PiePreferencesManager(context).config
        assertEquals(setOf(EdgePosition.BOTTOM), mixed.enabledEdges)
        assertEquals(listOf(PieAction.HOME, PieAction.BACK), mixed.slices.map { it.action })

        // No valid id remains here, so both edges and slices take their defaults.
        prefs.edit().putStringSet("pref_edges", setOf("top")).putString("pref_slices", "bogus").commit()
        val bogus = PiePreferencesManager(context).config
        assertEquals(setOf(EdgePosition.LEFT, EdgePosition.RIGHT), bogus.enabledEdges)
        assertEquals(PieAction.defaultSlices(), bogus.slices.map { it.action })
    }

    @Test
    fun aSavedEmptyEdgeSetComesBackAsBothSides() {
        // An empty edge set reads back as LEFT and RIGHT, the same fallback as all-unknown ids.
        PiePreferencesManager(context).updateConfig { it.copy(enabledEdges = emptySet()) }
        assertEquals(setOf(EdgePosition.LEFT, EdgePosition.RIGHT), PiePreferencesManager(context).config.enabledEdges)
    }
}
