/*
 * Turns an AppCompat checkbox into up to three snapshot elements: a container covering the full
 * view bounds, the checkbox drawable as a bitmap placed against the start edge, and the label text
 * in the space left over. Element ids run in order from elementId + 1. The icon's width plus the
 * compound drawable padding is taken off the text rectangle.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.view.Gravity
import androidx.appcompat.widget.AppCompatCheckBox
import sdk.pendo.io.builder.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode
import sdk.pendo.io.utils.DrawableBitmaps
import sdk.pendo.io.utils.ViewBackground
import sdk.pendo.io.utils.ViewBounds

internal class CheckBoxSnapshot : SnapshotStrategy<AppCompatCheckBox> {
    override fun capture(
        elementId: Int, view: AppCompatCheckBox, zIndex: Int, privacyMode: PrivacyMode,
    ): List<DomElementBuilder> {

        val res = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.boundsOf(view)
        // With elementId 10 the ids are 11, 12 and 13, or 11 and 12 when ViewBackground.get finds
        // no drawable.
        var id = elementId + 1
        // The container gets a copy of bounds because bounds is shrunk further down for the text
        // element.
        res.add(
            ElementBuilder.build(
                id, zIndex, Rect(bounds), view
            )
        )

        // Include the built-in checkbox/radio drawable
        var iconW = 0
        ViewBackground.get(view)?.let { drawable ->
            val bmp = DrawableBitmaps.toBitmap(drawable.current)
            val adjusted = ViewBounds.adjust(
                original = bounds,
                w = bmp.width,
                h = bmp.height,
                gravity = Gravity.START,
            )
            iconW = bmp.width + view.compoundDrawablePadding
            res.add(
                ElementBuilder.build(
                    ++id, zIndex, adjusted, bmp, "CheckBox"
                )
            )
        }

        // Include the element text (adjusted for the icon width)
        bounds.left += iconW
        // Both edges move inward. For example, bounds 0..300 with a 48 px icon and 8 px padding
        // give iconW 56 and a text rectangle of 56..244.
        bounds.right -= iconW
        res.add(
            ElementBuilder.build(
                ++id, zIndex, privacyMode, bounds, view,
                Gravity.START,
            )
        )

        return res
    }
}
