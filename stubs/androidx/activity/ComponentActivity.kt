// Stand-in for androidx.activity's ComponentActivity (not served outside Google's repository): a
// plain Activity that keeps the Compose content its setContent stand-in recorded, for the
// renderer here, Compose Desktop, to show.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
        internal set
}
