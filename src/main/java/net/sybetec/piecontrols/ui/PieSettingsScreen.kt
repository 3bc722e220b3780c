/*
 * Renders the editable pie configuration as one scrolling list and writes each change straight
 * back through updateConfig. The screen reads config from configFlow as Compose state. Each
 * control passes a transform such as it.copy(field = value) to updateConfig; the flow then emits
 * the new config and the screen recomposes with it, so no control keeps its own copy of the value.
 * Rows cover system permission shortcuts, general switches and sliders, the slice list, a reset
 * and a privacy card. The action picker dialog sits outside the list and is shown while
 * pickingAction is true.
 */
package net.sybetec.piecontrols.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import net.sybetec.piecontrols.model.EdgePosition
import net.sybetec.piecontrols.model.PieAction
import net.sybetec.piecontrols.model.PieConfig
import net.sybetec.piecontrols.model.PieSliceItem
import net.sybetec.piecontrols.ui.theme.darkSurfaceVariant
import net.sybetec.piecontrols.ui.theme.pieTealPrimary
import net.sybetec.piecontrols.ui.theme.textPrimary
import net.sybetec.piecontrols.ui.theme.textSecondary
import net.sybetec.piecontrols.util.PiePreferencesManager

/**
 * Shows the current configuration and saves every change through updateConfig.
 */
@Composable
fun PieSettingsScreen(preferences: PiePreferencesManager) {
    // collectAsState without an initial value needs a StateFlow, so the first frame already shows
    // the stored config.
    val config by preferences.configFlow.collectAsState()
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so an open picker closes if the activity is
    // recreated.
    var pickingAction by remember { mutableStateOf(false) }

    Scaffold(topBar = ComposableSingletons.topBar) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { SectionTitle("Permissions") }
            item {
                // Opens the system accessibility list, where the user must switch the service on
                // by hand.
                Button(
                    onClick = { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletons.grantAccessibilityButtonContent
                )
            }
            item {
                // The package: URI opens this app's own overlay entry instead of the full list.
                OutlinedButton(
                    onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletons.overlayPermissionButtonContent
                )
            }

            item { SectionTitle("General") }
            // updateConfig receives a transform of the current config, so each switch changes only
            // its own field and leaves the rest as stored.
            item { SettingSwitch("Pie enabled", config.isEnabled) { on -> preferences.updateConfig { it.copy(isEnabled = on) } } }
            item { SettingSwitch("Haptic feedback", config.hapticFeedback) { on -> preferences.updateConfig { it.copy(hapticFeedback = on) } } }
            item { SettingSwitch("Edge indicator", config.showEdgeIndicator) { on -> preferences.updateConfig { it.copy(showEdgeIndicator = on) } } }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per EdgePosition entry, in declaration order.
                    EdgePosition.entries.forEach { edge ->
                        val selected = edge in config.enabledEdges
                        FilterChip(
                            selected = selected,
                            onClick = {
                                preferences.updateConfig {
                                    // selected comes from the composed config, and the transform
                                    // adds the edge to the stored set or removes it. Deselecting
                                    // every edge leaves an empty set, and the service then shows
                                    // no trigger.
                                    it.copy(enabledEdges = if (selected) it.enabledEdges - edge else it.enabledEdges + edge)
                                }
                            },
                            label = { Text(edge.displayName) },
                            leadingIcon = if (selected) ComposableSingletons.selectedChipIcon else null
                        )
                    }
                }
            }
            item {
                // The label rounds for display while the stored value keeps its fraction, so 23.6
                // is shown as 24 dp.
                SettingSlider("Trigger width: ${config.triggerWidthDp.roundToInt()} dp", config.triggerWidthDp, 8f..64f) { value ->
                    preferences.updateConfig { it.copy(triggerWidthDp = value) }
                }
            }
            item {
                // A fraction of the screen height for side strips and of the screen width for the
                // bottom strip; at the 0.1 floor a strip is a tenth of that size.
                SettingSlider("Trigger height: ${percent(config.triggerHeightPercent)}", config.triggerHeightPercent, 0.1f..1f) { value ->
                    preferences.updateConfig { it.copy(triggerHeightPercent = value) }
                }
            }
            // Where the centre of a side strip sits, as a fraction of screen height; at 0 the
            // service computes y as minus half the strip's length.
            item {
                SettingSlider(
                    "Trigger vertical offset: ${percent(config.triggerVerticalOffsetPercent)}",
                    config.triggerVerticalOffsetPercent, 0f..1f
                ) { value -> preferences.updateConfig { it.copy(triggerVerticalOffsetPercent = value) } }
            }
            // The two radius ranges meet at 100 dp, which is both the inner maximum and the outer
            // minimum, so the sliders cannot set the inner radius above the outer one.
            item {
                SettingSlider("Inner radius: ${config.innerRadiusDp.roundToInt()} dp", config.innerRadiusDp, 30f..100f) { value ->
                    preferences.updateConfig { it.copy(innerRadiusDp = value) }
                }
            }
            item {
                SettingSlider("Outer radius: ${config.outerRadiusDp.roundToInt()} dp", config.outerRadiusDp, 100f..180f) { value ->
                    preferences.updateConfig { it.copy(outerRadiusDp = value) }
                }
            }

            item { SectionTitle("Radial Slices") }
            // Keyed by slice id, so after a deletion each remaining row keeps its composition
            // paired with its own slice, even when two slices hold the same action.
            items(config.slices, key = { it.id }) { slice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(slice.action.iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = pieTealPrimary
                    )
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) takes the leftover width and pushes the delete button to the end
                    // of the row.
                    Text(context.getString(slice.action.titleRes), color = textPrimary, modifier = Modifier.weight(1f))
                    // Filters on id rather than action, so other slices holding the same action
                    // stay.
                    IconButton(
                        onClick = { preferences.updateConfig { it.copy(slices = it.slices.filter { item -> item.id != slice.id }) } },
                        content = ComposableSingletons.deleteSliceIcon
                    )
                }
            }
            item {
                // Only raises the flag; the dialog below does the adding.
                OutlinedButton(onClick = { pickingAction = true }, content = ComposableSingletons.addSliceButtonContent)
            }
            item {
                // Replaces the whole config with PieConfig defaults: switches, edges, sizes and
                // slices alike, not just the slices.
                TextButton(onClick = { preferences.updateConfig { PieConfig() } }, content = ComposableSingletons.resetDefaultsButtonContent)
            }
            item(content = ComposableSingletons.privacyCard)
            item(content = ComposableSingletons.bottomSpacer)
        }
    }

    // Shown while pickingAction is true; a tap outside and the Cancel button both just clear the
    // flag.
    if (pickingAction) {
        // Left empty because tapping an action row is itself the confirmation.
        AlertDialog(
            onDismissRequest = { pickingAction = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickingAction = false }, content = ComposableSingletons.cancelButtonContent) },
            title = ComposableSingletons.selectActionTitle,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Every PieAction is offered, including those already in the pie, so the same
                    // action can be added more than once.
                    PieAction.entries.forEach { action ->
                        Column(
                            Modifier.fillMaxWidth().clickable {
                                // Appends to the end of the list, building the new item from its
                                // action alone, then closes the picker.
                                preferences.updateConfig { it.copy(slices = it.slices + PieSliceItem(action = action)) }
                                pickingAction = false
                            }.padding(vertical = 8.dp)
                        ) {
                            Text(context.getString(action.titleRes), color = textPrimary)
                            Text(action.description, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            },
            containerColor = darkSurfaceVariant
        )
    }
}

/**
 * Rounds to a whole percent: 0.25 gives "25%" and 0.333 gives "33%".
 */
private fun percent(fraction: Float) = "${(fraction * 100).roundToInt()}%"

@Composable
private fun SectionTitle(text: String) {
    // The 12 dp top padding adds to the list's 8 dp spacing and sets each section apart from the
    // row above.
    Text(text, color = pieTealPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
}

/** The whole row toggles, so its label is part of the control. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the row takes the click and reports Role.Switch to accessibility services.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = textPrimary, modifier = Modifier.weight(1f))
        // With a null onCheckedChange the Switch handles no input itself, so a tap anywhere on the
        // row is handled once, by the row.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SettingSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Column {
        Text(label, color = textSecondary)
        // Shows the stored value and moves only when the saved config comes back; onValueChange
        // fires on every drag step, so each step is saved.
        Slider(value = value, onValueChange = onChange, valueRange = range)
    }
}
