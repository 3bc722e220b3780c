/*
 * Lists the screen edges, each with a string id and display text, and looks an edge up by its id.
 */
package net.sybetec.piecontrols.model

enum class EdgePosition(val id: String, val displayName: String) {
    LEFT("left", "Left Edge"),
    RIGHT("right", "Right Edge"),
    BOTTOM("bottom", "Bottom Edge");

    companion object {
        fun fromId(id: String): EdgePosition {
            // Any id that matches no entry falls back to LEFT instead of failing.
            return values().find { it.id == id } ?: LEFT
        }
    }
}
