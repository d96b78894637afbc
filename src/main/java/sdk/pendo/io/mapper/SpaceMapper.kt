/*
 * Maps a Space, which draws nothing, to a single element that covers the view's bounds, with id
 * baseId + 1 under parentId.
 */
package sdk.pendo.io.mapper

import android.widget.Space

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.n9.ViewBounds
import sdk.pendo.io.r9.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
internal class SpaceMapper: SnapshotStrategy<Space> {
    override fun collect(
        baseId: Int,
        view: Space,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val domElements = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.boundsOf(view)
        // bounds goes in without a copy because nothing here changes it afterwards.
        domElements.add(ElementBuilder.build(baseId + 1, parentId, bounds, view))
        return domElements
    }
}
