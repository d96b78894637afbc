/*
 * Splits a text field into three parts: a full-size container, an optional background bitmap
 * anchored to the bottom edge, and the text element. Ids run in order from elementId + 1. When the
 * field sits two levels inside a TextInputLayout, the bitmap widths of that layout's start and end
 * icons are cut from the text rectangle, so the text does not cover them.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.view.Gravity
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import sdk.pendo.io.builder.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode
import sdk.pendo.io.utils.DrawableBitmaps
import sdk.pendo.io.utils.ViewBounds

internal class EditTextSnapshot : SnapshotStrategy<EditText> {
    override fun capture(
        elementId: Int, view: EditText, zIndex: Int, privacyMode: PrivacyMode,
    ): List<DomElementBuilder> {
        val res = mutableListOf<DomElementBuilder>()

        val bounds = ViewBounds.boundsOf(view)
        var id = elementId + 1
        // A copy is passed because bounds is changed before the text element is built.
        res.add(
            ElementBuilder.build(
                id, zIndex, Rect(bounds), view
            )
        )

        var leftW = 0
        var rightW = 0

        // Gather icon widths when wrapped in TextInputLayout
        if (view.parent?.parent is TextInputLayout) {

            // The parent lookup is repeated because a value read through a Java getter cannot be
            // smart-cast.
            val layout = view.parent.parent as TextInputLayout
            leftW = layout.startIconDrawable?.let { DrawableBitmaps.toBitmap(it).width } ?: 0
            rightW = layout.endIconDrawable?.let { DrawableBitmaps.toBitmap(it).width } ?: 0
        }

        // Render the bottom-line background if present
        view.background?.let { drawable ->
            val bmp = DrawableBitmaps.toBitmap(drawable.current)
            // The background is fitted to the full bounds, so it also spans the icons. That is why
            // it has to run before the trimming below.
            val adjusted = ViewBounds.adjust(
                original = bounds,
                w = bmp.width,
                h = bmp.height,
                gravity = Gravity.BOTTOM,
            )
            res.add(
                ElementBuilder.build(
                    ++id, zIndex, adjusted, bmp, "EditTextUnderLine"
                )
            )
        }

        // Adjust bounds for icons before capturing the text itself
        if (leftW > 0) {

            // With bounds 0..400 and 48 px icons at both ends, the text rectangle becomes 48..352.
            // A missing icon leaves its edge where it was.
            bounds.left += leftW
        }

        if (rightW > 0) {

            bounds.right -= rightW
        }

        res.add(
            ElementBuilder.build(
                ++id, zIndex, privacyMode, bounds, view,
                Gravity.START,
            )
        )

        return res
    }
}
