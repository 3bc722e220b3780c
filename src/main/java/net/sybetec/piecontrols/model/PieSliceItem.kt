/*
 * Wraps an action with a random UUID id and an optional label.
 */
package net.sybetec.piecontrols.model

import java.util.UUID

data class PieSliceItem(
    val id: String = UUID.randomUUID().toString(),
    val action: PieAction,
    val customLabel: String? = null // optional custom label
)
