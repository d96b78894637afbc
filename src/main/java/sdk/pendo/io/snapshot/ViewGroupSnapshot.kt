/*
 * Describes a plain ViewGroup as a single view element covering its bounds, with id one past the
 * given id and placed under parentId. Children are not visited here, and privacyMode is not
 * consulted.
 */
package sdk.pendo.io.snapshot

import android.view.ViewGroup

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.graphics.ViewBounds
import sdk.pendo.io.mapper.SnapshotStrategy
import sdk.pendo.io.elements.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
class ViewGroupSnapshot : SnapshotStrategy<ViewGroup> {

    override fun snapshot(
        id: Int,
        view: ViewGroup,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val result = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.getViewBounds(view)

        // bounds is passed as is, without a copy, since only this one element uses it.
        result.add(
            ElementBuilder.buildViewElement(
                id = id + 1,
                parentId = parentId,
                rect = bounds,
                element = view
            )
        )

        return result
    }

}
