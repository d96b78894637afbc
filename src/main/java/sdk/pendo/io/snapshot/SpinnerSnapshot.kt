/*
 * Turns a Spinner into snapshot elements. One view element over its bounds is always added. When
 * the spinner has a background, a second view element over the same bounds is added, plus a bitmap
 * element rendered from that background. Ids are offsets 1 to 3 from the given id, and all
 * elements share parentId.
 */
package sdk.pendo.io.snapshot

import android.graphics.Rect
import android.widget.Spinner

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.graphics.ViewBounds
import sdk.pendo.io.graphics.DrawableBitmaps
import sdk.pendo.io.mapper.SnapshotStrategy
import sdk.pendo.io.elements.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
class SpinnerSnapshot : SnapshotStrategy<Spinner> {

    override fun snapshot(
        id: Int,
        view: Spinner,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val result = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.getViewBounds(view)

        // Each element gets its own Rect copy, so no two elements share one mutable instance.
        result.add(
            ElementBuilder.buildViewElement(
                id = id + 1,
                parentId = parentId,
                rect = Rect(bounds),
                element = view
            )
        )

        // Without a background only the first element is returned, and id + 2 and id + 3 stay
        // unused.
        view.background?.let { background ->
            val bitmap = DrawableBitmaps.drawableToBitmap(background)

            result.add(
                ElementBuilder.buildViewElement(
                    id = id + 2,
                    parentId = parentId,
                    rect = Rect(bounds),
                    element = view
                )
            )

            // The bitmap keeps its own pixel size and is positioned inside the spinner bounds by
            // alignInBounds, rather than stretched to fill them.
            result.add(
                ElementBuilder.buildBitmapElement(
                    id = id + 3,
                    parentId = parentId,
                    rect = ViewBounds.alignInBounds(
                        bounds,
                        bitmap.width,
                        bitmap.height
                    ),
                    bitmapInfo = bitmap,
                    name = "SpinnerBackground"
                )
            )
        }

        return result
    }
}
