/*
 * Fallback strategy that represents any View with a single light-gray placeholder element. It uses
 * elementId itself, while the other strategies start at elementId + 1. When
 * PlatformInfo.isFeatureEnabled() is true, the placeholder is a text element showing the view's
 * class name.
 */
package sdk.pendo.io.mapper

import android.graphics.Color
import android.view.View
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PlatformInfo
import sdk.pendo.io.snapshot2.PrivacyMode
import sdk.pendo.io.utils.ViewBounds

/**
 * Declaring T as in lets a strategy typed for View be used where one for a subclass is expected.
 */
internal class ViewSnapshot<in T : View> : SnapshotStrategy<T> {
    override fun capture(
        elementId: Int, view: T, zIndex: Int, privacyMode: PrivacyMode,
    ): List<DomElementBuilder> {

        val res = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.boundsOf(view)

        val builder = DomElementBuilder(elementId)
        builder.setElementName(view.javaClass.simpleName)

        if (PlatformInfo.isFeatureEnabled()) {

            builder.setElementType(DomElementBuilder.ElementType.TEXT_ELEMENT)
            builder.setTextContent(view.javaClass.simpleName)
            // The line limit is capped at 40: a height of 25 gives 25, and a height of 100 gives
            // 40.
            builder.setLineLimit(minOf(40, view.height))
            builder.setFontSize(ViewBounds.textSize(17))

        } else {

            builder.setElementType(DomElementBuilder.ElementType.GENERAL_ELEMENT)
        }
        builder.setBounds(bounds)
        builder.setBackgroundColor(Color.LTGRAY)
        builder.setZIndex(zIndex)
        res.add(builder)

        return res
    }
}
