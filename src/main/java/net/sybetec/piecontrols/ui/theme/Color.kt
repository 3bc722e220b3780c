package net.sybetec.piecontrols.ui.theme

import androidx.compose.ui.graphics.Color

// The same palette the pie and edge views draw with.
val darkBackground = Color(0xFF1E2028)
val darkSurfaceVariant = Color(0xFF353744)
/**
 * Also the tint of the slice icons in the settings list.
 */
val pieTealPrimary = Color(0xFF00A896)
val textPrimary = Color(0xFFE0E2EC)
val textSecondary = Color(0xFF8E909F)
