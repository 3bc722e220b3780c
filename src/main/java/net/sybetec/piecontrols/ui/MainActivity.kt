/*
 * Launches the settings screen. It obtains the preferences manager and hosts PieSettingsScreen
 * inside a Material 3 dark colour scheme built from the theme palette.
 */
package net.sybetec.piecontrols.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

import net.sybetec.piecontrols.ui.theme.darkBackground
import net.sybetec.piecontrols.ui.theme.darkSurfaceVariant
import net.sybetec.piecontrols.ui.theme.pieTealPrimary
import net.sybetec.piecontrols.ui.theme.textPrimary
import net.sybetec.piecontrols.ui.theme.textSecondary
import net.sybetec.piecontrols.util.PiePreferencesManager

/**
 * The launcher activity: the settings screen in the app's dark teal colours.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Obtained through getInstance, the same call the service makes, so changes saved here
        // reach its config collector.
        val preferences = PiePreferencesManager.getInstance(this)
        setContent {
            // surface is set to the background colour so the scaffold blends with it, and
            // onPrimary is dark so text on teal buttons contrasts.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = pieTealPrimary,
                    onPrimary = darkBackground,
                    background = darkBackground,
                    onBackground = textPrimary,
                    surface = darkBackground,
                    onSurface = textPrimary,
                    surfaceVariant = darkSurfaceVariant,
                    onSurfaceVariant = textSecondary
                )
            ) {
                PieSettingsScreen(preferences)
            }
        }
    }
}
