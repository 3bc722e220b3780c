/*
 * Checks under Robolectric that each PieAction's title string and icon drawable resolve, and that
 * the titles come out in enum declaration order.
 */
package net.sybetec.piecontrols.model

import android.content.Context
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PieActionResourcesTest {

    @Test
    fun everyActionTitleAndIconResolve() {
        val context: Context = RuntimeEnvironment.getApplication()
        val titles = PieAction.values().map { context.getString(it.titleRes) }
        assertEquals(
            listOf("Back", "Home", "Recents", "Notifications", "Screenshot", "Flashlight", "QuickDraw", "Quick Settings", "Lock Screen"),
            titles
        )
        // The action name is the failure message, so it names the icon that failed to load.
        PieAction.values().forEach { assertNotNull(it.name, ContextCompat.getDrawable(context, it.iconRes)) }
    }
}
