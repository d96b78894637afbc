/*
 * Builds a Material checkbox as a full-bounds container, its button drawable drawn as a
 * start-aligned bitmap, and the label text. The text rectangle is narrowed by the icon width plus
 * the compound padding. Ids follow one another from elementId + 1.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.view.Gravity
import com.google.android.material.checkbox.MaterialCheckBox
import sdk.pendo.io.builder.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode
import sdk.pendo.io.utils.DrawableBitmaps
import sdk.pendo.io.utils.ViewBounds

internal class MaterialCheckBoxSnapshot : SnapshotStrategy<MaterialCheckBox> {
    override fun capture(
        elementId: Int, view: MaterialCheckBox, zIndex: Int, privacyMode: PrivacyMode,
    ): List<DomElementBuilder> {
        val res = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.boundsOf(view)
        // With elementId 4 the ids are 5, 6 and 7, or 5 and 6 when buttonDrawable is null.
        var id = elementId + 1
        // The container holds a copy, so narrowing bounds for the text later does not change it.
        res.add(
            ElementBuilder.build(
                id, zIndex, Rect(bounds), view
            )
        )

        var iconW = 0
        // Include the drawable
        view.buttonDrawable?.let { drawable ->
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
        // Both sides shrink by iconW. For example, 0..200 with a 40 px icon and no padding leaves
        // 40..160.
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
