/*
 * Geometry for a fan-shaped pie menu anchored on a screen edge, in Android canvas degrees where 0
 * points right and angles grow clockwise. getFanAngles gives each edge a fixed fan that
 * computeSlices splits into padded sectors. createSectorPath turns those sectors into ring-segment
 * paths, and computeIconPosition places icons on them. evaluateTouch maps a touch point back to a
 * slice index using the same split, so drawing and hit-testing move together when the fan layout
 * changes.
 */
package net.sybetec.piecontrols.engine

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.sybetec.piecontrols.model.EdgePosition

object PieMath {

    /**
     * Total angular gap between neighbouring slices, taken as half from each end of every drawn
     * slice. Hit-testing still uses the untrimmed slots, so a touch inside a gap selects a
     * neighbour.
     */
    const val SLICE_GAP_DEGREES = 2f

    const val FAN_SWEEP_DEGREES = 140f

    /**
     * How far past either end of the fan a touch may stray and still select the nearest end slice.
     */
    const val OVER_PULL_TOLERANCE_DEGREES = 35f

    data class FanAngles(
        val startAngle: Float,
        val sweepAngle: Float,
        val centerAngle: Float,
    )

    data class TouchEvaluation(
        val distance: Float,
        val rawAngleDegrees: Float,
        val isInDeadzone: Boolean,
        val selectedSliceIndex: Int,
    )

    data class SliceSector(
        val index: Int,
        val startAngle: Float,
        val sweepAngle: Float,
        val centerAngle: Float,
        val innerRadius: Float,
        val outerRadius: Float,
    )

    /**
     * Each fan is centred on the direction pointing away from its edge: 0 for LEFT (rightward),
     * 180 for RIGHT (leftward) and 270 for BOTTOM (upward, because canvas y grows downward).
     */
    fun getFanAngles(edge: EdgePosition): FanAngles {
        return when (edge) {
            EdgePosition.LEFT -> FanAngles(
                startAngle = -FAN_SWEEP_DEGREES / 2f,
                sweepAngle = FAN_SWEEP_DEGREES,
                centerAngle = 0f,
            )
            EdgePosition.RIGHT -> FanAngles(
                startAngle = 180f - FAN_SWEEP_DEGREES / 2f,
                sweepAngle = FAN_SWEEP_DEGREES,
                centerAngle = 180f,
            )
            EdgePosition.BOTTOM -> FanAngles(
                startAngle = 270f - FAN_SWEEP_DEGREES / 2f,
                sweepAngle = FAN_SWEEP_DEGREES,
                centerAngle = 270f,
            )
        }
    }

    fun computeSlices(
        slicesCount: Int,
        edge: EdgePosition,
        innerRadius: Float,
        outerRadius: Float,
        activeIndex: Int = -1,
        activeExpandPx: Float = 0f,
    ): List<SliceSector> {
        if (slicesCount <= 0) return emptyList()
        val fanAngles = getFanAngles(edge)
        // Example: 4 slices give 35 degrees each. On LEFT, slice 0 spans -70 to -35, is drawn from
        // -69 with sweep 33, and has centre -52.5.
        val sliceSweep = fanAngles.sweepAngle / slicesCount

        return (0 until slicesCount).map { index ->
            val startAngle = fanAngles.startAngle + index * sliceSweep
            val centerAngle = startAngle + sliceSweep / 2f
            val isActive = index == activeIndex
            // Only the active slice grows outward; the default activeIndex of -1 matches no slice,
            // so all keep outerRadius.
            val currentOuter = if (isActive) outerRadius + activeExpandPx else outerRadius

            SliceSector(
                index = index,
                startAngle = startAngle + SLICE_GAP_DEGREES / 2f,
                sweepAngle = sliceSweep - SLICE_GAP_DEGREES,
                centerAngle = centerAngle,
                innerRadius = innerRadius,
                outerRadius = currentOuter,
            )
        }
    }

    fun evaluateTouch(
        centerX: Float,
        centerY: Float,
        touchX: Float,
        touchY: Float,
        edge: EdgePosition,
        slicesCount: Int,
        innerRadius: Float,
        outerRadius: Float,
    ): TouchEvaluation {
        val dx = touchX - centerX
        val dy = touchY - centerY
        val distance = sqrt(dx * dx + dy * dy)

        // The deadzone test runs before the slice-count check, so a touch near the centre reports
        // deadzone even when there are no slices.
        if (distance < innerRadius) {
            return TouchEvaluation(
                distance = distance,
                rawAngleDegrees = 0f,
                isInDeadzone = true,
                selectedSliceIndex = -1,
            )
        }

        if (slicesCount <= 0) {
            return TouchEvaluation(
                distance = distance,
                rawAngleDegrees = 0f,
                isInDeadzone = false,
                selectedSliceIndex = -1,
            )
        }

        // atan2 on screen dy and dx yields the same clockwise canvas angle the fan uses, folded
        // into 0..360.
        var angleDegrees = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
        if (angleDegrees < 0f) angleDegrees += 360f

        val fanAngles = getFanAngles(edge)
        // Fan starts can be negative (LEFT is -70), so they are folded into 0..360 before the
        // relative angle is taken: LEFT becomes 290, RIGHT 110 and BOTTOM 200.
        var normalizedStart = fanAngles.startAngle % 360f
        if (normalizedStart < 0f) normalizedStart += 360f

        var relativeAngle = (angleDegrees - normalizedStart) % 360f
        if (relativeAngle < 0f) relativeAngle += 360f

        // Outside the inner radius, selection depends on angle alone, with no outer distance limit
        // applied here. Example: LEFT with 4 slices, a touch at 10 degrees gives relative 80, and
        // 80 / 35 = 2.28 picks slice 2. coerceIn keeps a relative angle of exactly 140 on slice 3.
        val sliceSweep = fanAngles.sweepAngle / slicesCount

        // Touches slightly before the fan start snap to the first slice,
        // touches slightly past the fan end snap to the last slice.
        val selectedIndex =
            if (relativeAngle in 0f..fanAngles.sweepAngle) {
                (relativeAngle / sliceSweep).toInt().coerceIn(0, slicesCount - 1)
            } else if (relativeAngle > 360f - OVER_PULL_TOLERANCE_DEGREES) {
                // Within OVER_PULL_TOLERANCE_DEGREES before the fan start, mirroring the far side;
                // e.g. LEFT with start 290: a touch at 270 gives relative 340 and picks slice 0.
                0
            } else if (relativeAngle > fanAngles.sweepAngle &&
                relativeAngle < fanAngles.sweepAngle + OVER_PULL_TOLERANCE_DEGREES
            ) {
                // Relative angles between 140 and 175 degrees lie just past the fan end.
                slicesCount - 1
            } else {
                -1
            }

        return TouchEvaluation(
            distance = distance,
            rawAngleDegrees = angleDegrees,
            isInDeadzone = false,
            selectedSliceIndex = selectedIndex,
        )
    }

    fun computeIconPosition(
        centerX: Float,
        centerY: Float,
        centerAngleDegrees: Float,
        innerRadius: Float,
        outerRadius: Float,
    ): Pair<Float, Float> {
        // The icon sits midway between the inner and outer radii along the slice centre angle,
        // with the same clockwise convention as the sectors.
        val radius = (innerRadius + outerRadius) / 2f
        val rad = Math.toRadians(centerAngleDegrees.toDouble())
        val x = centerX + (radius * cos(rad)).toFloat()
        val y = centerY + (radius * sin(rad)).toFloat()
        return Pair(x, y)
    }

    fun createSectorPath(
        path: Path,
        centerX: Float,
        centerY: Float,
        sector: SliceSector,
    ) {
        // The caller owns the Path, and resetting it lets one instance be reused.
        path.reset()
        val outerRect =
            RectF(
                centerX - sector.outerRadius,
                centerY - sector.outerRadius,
                centerX + sector.outerRadius,
                centerY + sector.outerRadius,
            )
        val innerRect =
            RectF(
                centerX - sector.innerRadius,
                centerY - sector.innerRadius,
                centerX + sector.innerRadius,
                centerY + sector.innerRadius,
            )

        // On the empty path, the first arc starts the contour at the outer start point. The second
        // arc runs backward along the inner circle, and arcTo joins it to the outer end with a
        // straight radial line. close then draws the other radial edge.
        path.arcTo(outerRect, sector.startAngle, sector.sweepAngle, false)
        path.arcTo(innerRect, sector.startAngle + sector.sweepAngle, -sector.sweepAngle, false)
        path.close()
    }
}
