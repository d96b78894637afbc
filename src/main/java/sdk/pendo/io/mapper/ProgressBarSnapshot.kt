/*
 * Rebuilds a progress bar from its drawables. It adds a container, then, where present, the
 * background layer, the current progress drawable and, for indeterminate bars, the indeterminate
 * drawable. Each drawable is turned into a bitmap and fitted into the view bounds through
 * ViewBounds.adjust. The type counter goes up only when an element is added, so ids stay in order
 * from elementId + 1 whatever is skipped.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.widget.ProgressBar
import android.widget.RatingBar
import sdk.pendo.io.builder.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode
import sdk.pendo.io.utils.DrawableBitmaps
import sdk.pendo.io.utils.ViewBounds

internal class ProgressBarSnapshot : SnapshotStrategy<ProgressBar> {
    override fun capture(
        elementId: Int, view: ProgressBar, zIndex: Int, privacyMode: PrivacyMode,
    ): List<DomElementBuilder> {
        val res = mutableListOf<DomElementBuilder>()
        // For example, a determinate bar whose progress drawable is a LayerDrawable with a
        // background layer gives ids elementId + 1, + 2 and + 3. A RatingBar skips the background
        // and gives + 1 and + 2.
        var type = 0
        val bounds = ViewBounds.boundsOf(view)
        // Include an empty container.
        res.add(
            ElementBuilder.build(
                elementId + (++type), zIndex, Rect(bounds), view
            )
        )

        if (view !is RatingBar) {
            val progress = (view.progressDrawable as? LayerDrawable)
            // Both cases skip the background: a progress drawable that is not layered makes the
            // cast null, and findDrawableByLayerId returns null when no layer has that id.
            progress?.findDrawableByLayerId(android.R.id.background)?.let {

                val bmp = DrawableBitmaps.toBitmap(it)
                res.add(
                    ElementBuilder.build(
                        elementId + (++type), zIndex, ViewBounds.adjust(
                            original = bounds,
                            w = bmp.width,
                            h = bmp.height,
                        ), bmp, "ProgressBarBackground"
                    )
                )
            }
        }

        view.progressDrawable?.also {
            val bmp = DrawableBitmaps.toBitmap(it.current)

            res.add(
                ElementBuilder.build(
                    elementId + (++type), zIndex, ViewBounds.adjust(
                        original = bounds,
                        w = bmp.width,
                        h = bmp.height,
                    ), bmp, "ProgressBarProgress"
                )
            )
        }

        // An indeterminate bar that also has a progress drawable produces both elements.
        if (view.isIndeterminate) {
            view.indeterminateDrawable?.current?.also {

                val bmp = DrawableBitmaps.toBitmap(it)
                res.add(
                    ElementBuilder.build(
                        elementId + (++type), zIndex, ViewBounds.adjust(
                            original = bounds,
                            w = bmp.width,
                            h = bmp.height,
                        ), bmp, "ProgressBarIndeterminate"
                    )
                )
            }
        }

        return res
    }
}
