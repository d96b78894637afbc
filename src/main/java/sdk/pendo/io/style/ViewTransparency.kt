/*
 * Reports a view as transparent when its backface opacity, read by reflection, is zero or less. A
 * missing or non-numeric value means not transparent.
 */
package sdk.pendo.io.style

import android.view.View
import sdk.pendo.io.utils.ReflectionReader

internal fun isTransparent(view: View): Boolean =
    readBackfaceOpacity(view)?.let { it <= 0f } ?: false

private fun readBackfaceOpacity(view: Any?): Float? {
    val raw = ReflectionReader.readField(view, "mBackfaceOpacity")
        ?: ReflectionReader.readField(view, "backfaceOpacity")
    return when (raw) {
        is Float -> raw
        is Number -> raw.toFloat()
        else -> null
    }
}
