/*
 * Captures an image view as bitmap elements. An ImageButton gives a container plus its bitmap
 * centred inside it, with ids elementId + 1 and + 2. Any other ImageView gives only its bitmap,
 * placed at the full view bounds with id elementId + 1. The privacy mode is not used.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import sdk.pendo.io.builder.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode
import sdk.pendo.io.utils.DrawableBitmaps
import sdk.pendo.io.utils.ViewBounds

internal class ImageViewSnapshot : SnapshotStrategy<ImageView> {
    override fun capture(
        elementId: Int, view: ImageView, zIndex: Int, privacyMode: PrivacyMode,
    ) = mutableListOf<DomElementBuilder>().apply {

        // If it is an ImageButton, draw the button frame first
        if (view is ImageButton) {

            val bounds = ViewBounds.boundsOf(view)
            add(ElementBuilder.build(elementId + 1, zIndex, Rect(bounds), view))

            // If no bitmap can be made, the button keeps just its container element.
            val bmp = DrawableBitmaps.toBitmap(view) ?: return@apply
            add(
                ElementBuilder.build(
                    elementId + 2, zIndex, ViewBounds.adjust(
                        original = bounds,
                        w = bmp.width,
                        h = bmp.height,
                        gravity = Gravity.CENTER,
                    ), bmp, "ImageBitmap"
                )
            )
            return@apply
        }

        val bounds = ViewBounds.boundsOf(view)
        // Here a missing bitmap leaves the list empty.
        val bmp = DrawableBitmaps.toBitmap(view) ?: return@apply
        add(ElementBuilder.build(elementId + 1, zIndex, bounds, bmp, "ImageBitmap"))
    }
}
