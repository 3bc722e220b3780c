/*
 * Drives the settings screen from MainActivity under Robolectric with the Compose test rule and
 * checks what gets saved. Each test starts from a fresh preferences singleton and a set-up
 * activity whose content is placed in the rule. Clicks and slider moves go through semantics, and
 * results are read back through a newly created PiePreferencesManager rather than from the screen.
 */
package net.sybetec.piecontrols.ui

import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import net.sybetec.piecontrols.model.EdgePosition
import net.sybetec.piecontrols.model.PieAction
import net.sybetec.piecontrols.model.PieConfig
import net.sybetec.piecontrols.util.PiePreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createComposeRule()

    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // The singleton would otherwise outlive this test's application.
        ReflectionHelpers.setStaticField(PiePreferencesManager::class.java, "instance", null)
        // setup runs the activity through onCreate, so the screen is built with the manager
        // created after the reset.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent { activity.content!!() }
    }

    /** What a new manager reads back. */
    private fun saved() = PiePreferencesManager(activity).config

    /**
     * Lazy list rows far down are not composed until scrolled into view, so they must be brought
     * in before they can be found.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun showsTheTopBarAndThePrivacyCard() {
        compose.onNodeWithText("PieControls 2026").assertExists()
        scrollTo("100% Offline • Zero Tracking")
        compose.onNodeWithText("100% Offline • Zero Tracking").assertExists()
    }

    @Test
    fun permissionButtonsOpenTheSystemScreens() {
        compose.onNodeWithText("Grant Accessibility Permission").performClick()
        // nextStartedActivity takes the next recorded start, so each check reads the intent from
        // its own button.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        compose.onNodeWithText("Overlay Permission (Optional/MIUI)").performClick()
        val overlay = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The URI is built from the app's package name.
        assertEquals(Uri.parse("package:net.sybetec.piecontrols"), overlay.data)
    }

    @Test
    fun switchesChipsAndSlidersAreSaved() {
        // A click on the label toggles the setting because the whole row is the toggleable
        // control; the default true becomes false.
        compose.onNodeWithText("Haptic feedback").performClick()
        // Starting from LEFT and RIGHT, Bottom is added and Left removed, which leaves RIGHT and
        // BOTTOM.
        compose.onNodeWithText("Bottom Edge").performClick()
        compose.onNodeWithText("Left Edge").performClick()
        // The first SetProgress node is the trigger width slider, the first slider in the list.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        // Waits for the updates to be saved before they are read back.
        compose.waitForIdle()
        val saved = saved()
        assertEquals(false, saved.hapticFeedback)
        assertEquals(setOf(EdgePosition.RIGHT, EdgePosition.BOTTOM), saved.enabledEdges)
        assertEquals(40f, saved.triggerWidthDp)
    }

    @Test
    fun slicesAreDeletedAndAddedThroughTheDialog() {
        scrollTo("Add Radial Slice")
        // Deletes the first slice.
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("Add Radial Slice").performClick()
        // The dialog row is found by its description, which belongs to LOCK_SCREEN.
        compose.onNodeWithText("Lock the screen immediately").performClick()
        compose.waitForIdle()
        // The first default slice is gone and the new action sits at the end.
        val expected = PieAction.defaultSlices().drop(1) + PieAction.LOCK_SCREEN
        assertEquals(expected, saved().slices.map { it.action })

        compose.onNodeWithText("Add Radial Slice").performClick()
        compose.onNodeWithText("Cancel").performClick()
        // Cancel closes the picker without touching the slices.
        compose.onNodeWithText("Select Action").assertDoesNotExist()
        assertEquals(expected, saved().slices.map { it.action })
    }

    @Test
    fun resetDefaultsBringsBackPieConfig() {
        // Turning the pie off and deleting a slice move the config away from its defaults before
        // the reset.
        compose.onNodeWithText("Pie enabled").performClick()
        scrollTo("Reset Defaults")
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("Reset Defaults").performClick()
        compose.waitForIdle()
        val saved = saved()
        // Slices are compared by action only, on the next line; every other field must equal the
        // defaults.
        assertEquals(PieConfig().copy(slices = emptyList()), saved.copy(slices = emptyList()))
        assertEquals(PieAction.defaultSlices(), saved.slices.map { it.action })
    }
}
