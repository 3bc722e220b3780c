/*
 * Checks slice picking by PieMath.evaluateTouch for each edge. Each check goes through pick, which
 * places a touch at a set distance and Canvas angle from a centre at the origin, with seven
 * slices.
 */
package net.sybetec.piecontrols.engine

import kotlin.math.cos
import kotlin.math.sin
import net.sybetec.piecontrols.model.EdgePosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PieMathTest {

    /** Index picked by a touch 50px from a centre at (0, 0), at the given Canvas angle. */
    private fun pick(edge: EdgePosition, angleDegrees: Double, distance: Double = 50.0): PieMath.TouchEvaluation {
        // Canvas y grows downward, so 90 degrees points down the screen and −90 points up.
        val rad = Math.toRadians(angleDegrees)
        return PieMath.evaluateTouch(
            0f, 0f, (distance * cos(rad)).toFloat(), (distance * sin(rad)).toFloat(),
            edge, 7, 10f, 100f
        )
    }

    @Test
    fun touchInsideInnerRadiusIsDeadzone() {
        val evaluation = pick(EdgePosition.LEFT, 0.0, distance = 5.0)
        assertTrue(evaluation.isInDeadzone)
        assertEquals(-1, evaluation.selectedSliceIndex)
    }

    @Test
    fun eachEdgeFansAwayFromItself() {
        // Seven slices of 20 degrees over a 140 degree fan.
        assertEquals(0, pick(EdgePosition.LEFT, -60.0).selectedSliceIndex)
        assertEquals(3, pick(EdgePosition.LEFT, 0.0).selectedSliceIndex)
        // RIGHT's fan mirrors LEFT's around 180 degrees and runs from 110 to 250, so 120 falls in
        // the first 20-degree slice.
        assertEquals(0, pick(EdgePosition.RIGHT, 120.0).selectedSliceIndex)
        assertEquals(3, pick(EdgePosition.RIGHT, 180.0).selectedSliceIndex)
        // BOTTOM's fan is centred on 270, straight up, and runs from 200 to 340; 330 lies in the
        // last slice, 320 to 340.
        assertEquals(3, pick(EdgePosition.BOTTOM, 270.0).selectedSliceIndex)
        assertEquals(6, pick(EdgePosition.BOTTOM, 330.0).selectedSliceIndex)
        assertFalse(pick(EdgePosition.BOTTOM, 330.0).isInDeadzone)
    }

    @Test
    fun overPullSnapsToTheNearestEndAndBeyondPicksNothing() {
        // LEFT's fan runs from -70 to 70 degrees.
        assertEquals(0, pick(EdgePosition.LEFT, -90.0).selectedSliceIndex)
        assertEquals(6, pick(EdgePosition.LEFT, 90.0).selectedSliceIndex)
        // 180 degrees points back into the left edge, past any snapping.
        assertEquals(-1, pick(EdgePosition.LEFT, 180.0).selectedSliceIndex)
    }
}
