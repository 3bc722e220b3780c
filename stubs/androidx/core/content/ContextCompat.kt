// Stand-in for androidx.core's ContextCompat (not served outside Google's repository): only the
// member the app calls, handed on to the platform's Context.getDrawable.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
