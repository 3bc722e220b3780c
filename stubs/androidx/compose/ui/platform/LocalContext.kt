// Stand-in for Compose Android's LocalContext, which Compose Desktop lacks: the Android Context
// that the activity's setContent stand-in provides to its content.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
