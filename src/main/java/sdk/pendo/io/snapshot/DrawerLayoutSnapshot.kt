/*
 * Turns a DrawerLayout into at most one snapshot element, a "DrawerScrim" rectangle, and only
 * while its start drawer is open. snapshot first checks the drawer state, then asks getScrimInfo
 * for the scrim's opacity, colour and width. getScrimInfo reads the first two from private fields
 * by reflection and derives the width from the first child whose gravity is START or LEFT.
 * snapshot then places that width against the edge that matches the layout direction.
 */
package sdk.pendo.io.snapshot

import android.graphics.Rect
import android.view.Gravity
import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.graphics.ViewBounds
import sdk.pendo.io.mapper.SnapshotStrategy
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.DrawerScrimInfo
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
class DrawerLayoutSnapshot : SnapshotStrategy<DrawerLayout> {

    override fun snapshot(
        id: Int,
        view: DrawerLayout,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val result = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.getViewBounds(view)

        // Nothing is emitted unless the view returned for Gravity.START is non-null and passes
        // DrawerLayout.k, so a closed drawer yields an empty list.
        val drawerView = view.e(Gravity.START)
        val isOpen = drawerView != null && DrawerLayout.k(drawerView)
        if (!isOpen) return result

        // A null from getScrimInfo also yields an empty list rather than a partial element.
        val scrimInfo = getScrimInfo(view) ?: return result

        val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the scrim starts at the left edge; otherwise it ends at the right edge. For
        // example, right 1080 and width 680 give left 400.
        val scrimRect = if (isRtl) {
            Rect(bounds.left, bounds.top, bounds.left + scrimInfo.width, bounds.bottom)
        } else {
            Rect(bounds.right - scrimInfo.width, bounds.top, bounds.right, bounds.bottom)
        }

        result.add(DomElementBuilder(id).apply {
            setElementName("DrawerScrim")
            setElementType(DomElementBuilder.ElementType.GENERAL_ELEMENT)
            setBounds(scrimRect)
            setBackgroundColor(scrimInfo.color)
            setOpacity(scrimInfo.opacity)
            // The largest Int is used as the z-index.
            setZIndex(Int.MAX_VALUE)
        })

        return result
    }

    private fun getScrimInfo(layout: DrawerLayout): DrawerScrimInfo? {
        return try {
            // The drawer's scrim state is private, so it is read by reflection
            val scrimOpacityField = DrawerLayout::class.java.getDeclaredField("w0")
            scrimOpacityField.isAccessible = true

            val scrimColorField = DrawerLayout::class.java.getDeclaredField("f0")
            scrimColorField.isAccessible = true

            // The float is used as the scrim opacity and the int as its colour.
            val alpha = scrimOpacityField.getFloat(layout)
            val colorInt = scrimColorField.getInt(layout)

            // Children without DrawerLayout.LayoutParams report NO_GRAVITY, so they are never
            // chosen here.
            val drawerView = (0 until layout.childCount)
                .map { layout.getChildAt(it) }
                .firstOrNull {
                    val gravity = getDrawerGravity(it)
                    gravity == Gravity.START || gravity == Gravity.LEFT
                } ?: return null

            val drawerWidth = drawerView.width
            val totalWidth = layout.width
            // A zero-width layout is not yet measured, so no scrim is reported.
            if (totalWidth == 0) return null
            // The drawer width is scaled by alpha and taken off the total. For example, 1080 - 800
            // * 0.5 = 680, and toInt truncates any fraction.
            val scrimWidth = (totalWidth - (drawerWidth * alpha)).toInt()

            DrawerScrimInfo(width = scrimWidth, opacity = alpha, color = colorInt)
        } catch (e: Exception) {
            PendoLogger.d("DrawerLayoutBuilder", "Couldn't extract drawer scrim info skipping")
            null
        }
    }

    private fun getDrawerGravity(view: View): Int {
        val params = view.layoutParams
        return if (params is DrawerLayout.LayoutParams) params.gravity else Gravity.NO_GRAVITY
    }

    companion object
}
