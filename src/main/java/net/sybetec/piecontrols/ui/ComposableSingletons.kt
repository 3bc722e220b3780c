/*
 * Holds a set of fixed composable lambdas: button contents, icons, app bar titles and list items,
 * each styled with the theme's color constants. Each lambda is built once, when the object
 * initializes, and every caller then reuses that same instance. The receiver type decides which
 * slot a lambda fits. RowScope lambdas go into button content, LazyItemScope lambdas go into lazy
 * list items, and plain lambdas go into icon or title slots. Two of them nest another property:
 * topBar shows topBarTitle, and privacyCard wraps privacyCardContent.
 */
package net.sybetec.piecontrols.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.sybetec.piecontrols.R
import net.sybetec.piecontrols.ui.theme.darkBackground
import net.sybetec.piecontrols.ui.theme.darkSurfaceVariant
import net.sybetec.piecontrols.ui.theme.pieTealPrimary
import net.sybetec.piecontrols.ui.theme.textPrimary
import net.sybetec.piecontrols.ui.theme.textSecondary

/**
 * Being internal, these lambdas are visible only inside this module. Being an object, there is one
 * shared set of instances.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * straight in. The teal color is set on the Text itself and overrides the button's own content
     * color.
     */
    val resetDefaultsButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reset Defaults",
            color = pieTealPrimary
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed as item content in a lazy list, where it adds
     * a fixed 24dp vertical gap.
     */
    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The icon and the label are both tinted darkBackground, so the button behind them needs a
     * container color that contrasts with it. The icon has no description because the label beside
     * it carries the meaning.
     */
    val grantAccessibilityButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Accessibility,
            contentDescription = null,
            tint = darkBackground
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Grant Accessibility Permission",
            color = darkBackground, fontWeight = FontWeight.Bold
        )
    }

    /**
     * No color is set here, so the text takes the button's content color. Only the font size is
     * reduced to 12sp.
     */
    val overlayPermissionButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Overlay Permission (Optional/MIUI)",
            fontSize = 12.sp
        )
    }

    /**
     * The icon is 18dp with an 8dp gap before the label. Neither sets a color, so both inherit the
     * button's content color.
     */
    val addSliceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Add Radial Slice")
    }

    /**
     * A plain lambda with no receiver, so it fits icon slots rather than button content. It draws
     * a 16dp check mark with no description.
     */
    val selectedChipIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = pieTealPrimary)
    }

    /**
     * This icon does set a content description, unlike the others here, because nothing in this
     * lambda gives it a text label.
     */
    val deleteSliceIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Delete",
            modifier = Modifier.size(18.dp),
            tint = textSecondary
        )
    }

    /**
     * The title is read only when this lambda runs, after the whole object has been initialized,
     * so referring to topBarTitle declared below it is not a problem.
     */
    val topBar: @Composable (() -> Unit) = {
        TopAppBar(
            title = topBarTitle,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = darkBackground,
                titleContentColor = textPrimary
            )
        )
    }

    /**
     * Color.Unspecified on the logo turns tinting off, so the drawable keeps its own colors.
     */
    val topBarTitle: @Composable (() -> Unit) = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // App logo
            Icon(
                painter = painterResource(R.drawable.ic_pie_logo),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.Unspecified
            )
            Spacer(Modifier.width(12.dp))
            Column {
                // No color is given here, so this title takes titleContentColor (textPrimary) from
                // the colors that topBar passes to TopAppBar.
                Text(
                    text = "PieControls 2026",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // An explicit textSecondary overrides the app bar's title color, which sets this
                // subtitle apart from the line above it.
                Text(
                    text = "Radial Thumb Launcher • 100% Offline",
                    color = textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    /**
     * A plain lambda with no receiver, suited to a title slot. Its color and weight are fixed here
     * and do not depend on the caller.
     */
    val selectActionTitle: @Composable (() -> Unit) = {
        Text("Select Action", color = textPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * The ColumnScope receiver matches the content parameter of Card, which is why privacyCard
     * passes it directly.
     */
    val privacyCardContent: @Composable (ColumnScope.() -> Unit) = {
        Column(modifier = Modifier.padding(16.dp)) {
            // Vertical centering lines the 20dp icon up with the middle of the titleMedium heading
            // next to it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Security,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = pieTealPrimary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "100% Offline • Zero Tracking",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(6.dp))
            // The body text uses textSecondary and bodyMedium, so it reads as secondary to the
            // heading above it, with the 6dp spacer between them.
            Text(
                text = "PieControls has NO android.permission.INTERNET declared in its manifest. Your gestures, apps, and navigation remain 100% strictly private on your device.",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * The content privacyCardContent is also read when the card composes, not when this property is
     * initialized, so the order of declaration does not matter.
     */
    val privacyCard: @Composable (LazyItemScope.() -> Unit) = {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = darkSurfaceVariant),
            content = privacyCardContent
        )
    }
}
