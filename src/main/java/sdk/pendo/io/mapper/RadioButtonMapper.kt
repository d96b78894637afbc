/*
 * Turns a RadioButton into snapshot elements: a container for the whole view, an optional bitmap
 * of the drawable from ViewBackground.drawableOf placed at the start edge, and a text element
 * whose bounds are narrowed by that bitmap's width plus compoundDrawablePadding. Ids come from
 * pre-incrementing a counter that starts at baseId, so the elements get consecutive ids above
 * baseId and all share parentId.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.view.Gravity
import android.widget.RadioButton

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.n9.ViewBackground
import sdk.pendo.io.n9.DrawableBitmaps
import sdk.pendo.io.n9.ViewBounds
import sdk.pendo.io.r9.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
internal class RadioButtonMapper(): SnapshotStrategy<RadioButton> {
    override fun collect(
        baseId: Int,
        view: RadioButton,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val domElementBuilders = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.boundsOf(view)
        var currentBaseId = baseId
        var compoundDrawableOffset = 0;
        // Rect(bounds) hands this element its own copy, so narrowing bounds further down leaves
        // this rect as it was measured.
        domElementBuilders.add(ElementBuilder.build(++currentBaseId, parentId, Rect(bounds), view))

        ViewBackground.drawableOf(view)?.let {
            val radioButtonBitmap = DrawableBitmaps.toBitmap(it)
            val childBounds = ViewBounds.childBounds(
                parentBounds = bounds,
                childWidth = radioButtonBitmap.width,
                childHeight = radioButtonBitmap.height,
                halignGravity = Gravity.START
            )
            compoundDrawableOffset = radioButtonBitmap.width + view.compoundDrawablePadding
                domElementBuilders.add(ElementBuilder.build(
                    ++currentBaseId, parentId, childBounds, radioButtonBitmap, "RadioButtonImage"
                ))
        }

        // Both edges move inward. A view spanning 0..300 with a 48px bitmap and 8px padding gives
        // an offset of 56 and text bounds of 56..244. With no drawable the offset stays 0 and the
        // text keeps the full width.
        bounds.apply {
            left += compoundDrawableOffset
            right -= compoundDrawableOffset
        }
        domElementBuilders.add(
            ElementBuilder.build(
                ++currentBaseId, parentId, privacyMode, bounds, view, Gravity.START))

        return domElementBuilders

    }
}
