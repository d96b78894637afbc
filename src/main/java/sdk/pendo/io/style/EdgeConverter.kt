/*
 * Translates each Edge value into the React Native LogicalEdge of the same name.
 */
package sdk.pendo.io.style

import com.facebook.react.uimanager.style.LogicalEdge

internal fun Edge.toLogicalEdge(): LogicalEdge = when (this) {
    Edge.ALL -> LogicalEdge.ALL
    Edge.LEFT -> LogicalEdge.LEFT
    Edge.TOP -> LogicalEdge.TOP
    Edge.RIGHT -> LogicalEdge.RIGHT
    Edge.BOTTOM -> LogicalEdge.BOTTOM
    Edge.START -> LogicalEdge.START
    Edge.END -> LogicalEdge.END
}
