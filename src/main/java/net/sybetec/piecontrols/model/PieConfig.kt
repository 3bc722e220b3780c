package net.sybetec.piecontrols.model

/**
 * Default has LEFT and RIGHT edges only, and seven slices built from defaultSlices, each with a
 * freshly generated id.
 */
data class PieConfig(
    val isEnabled: Boolean = true,
    val enabledEdges: Set<EdgePosition> = setOf(EdgePosition.LEFT, EdgePosition.RIGHT),
    val triggerWidthDp: Float = 24f,               // Width of the edge trigger zone
    val triggerHeightPercent: Float = 0.5f,         // Trigger zone height as a fraction of the screen
    val triggerVerticalOffsetPercent: Float = 0.5f, // Vertical position of the trigger zone as a fraction of the screen
    val innerRadiusDp: Float = 55f,                // Inner radius of the pie
    val outerRadiusDp: Float = 145f,               // Outer radius of the pie
    val hapticFeedback: Boolean = true,
    val showEdgeIndicator: Boolean = true,
    val slices: List<PieSliceItem> = PieAction.defaultSlices().map { PieSliceItem(action = it) }
)
