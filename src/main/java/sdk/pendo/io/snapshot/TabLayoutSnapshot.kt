/*
 * Turns a TabLayout into snapshot elements. One view element always covers the whole layout. If a
 * selected tab and its view exist, two more are added: a view element over that tab's bounds, and
 * a bitmap of the selected-tab indicator aligned to the bottom of the tab. Ids are offsets 1 to 3
 * from the given id under the same parentId.
 */
package sdk.pendo.io.snapshot

import android.graphics.Rect
import android.view.Gravity

import com.google.android.material.tabs.TabLayout
import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.graphics.ViewBounds
import sdk.pendo.io.graphics.DrawableBitmaps
import sdk.pendo.io.mapper.SnapshotStrategy
import sdk.pendo.io.elements.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
class TabLayoutSnapshot : SnapshotStrategy<TabLayout> {

    override fun snapshot(
        id: Int,
        view: TabLayout,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val result = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.getViewBounds(view)

        result.add(
            ElementBuilder.buildViewElement(
                id = id + 1,
                parentId = parentId,
                rect = Rect(bounds),
                element = view
            )
        )

        // When getTabAt yields no tab for the selected position, only the layout element is
        // returned.
        val selectedTab = view.getTabAt(view.selectedTabPosition) ?: return result
        // A tab without a view also stops after the layout element.
        selectedTab.view?.let { tabView ->
            val tabBounds = ViewBounds.getViewBounds(tabView)
            result.add(
                ElementBuilder.buildViewElement(
                    id = id + 2,
                    parentId = parentId,
                    rect = Rect(tabBounds),
                    element = view
                )
            )

            // The indicator drawable's current state is rendered to a bitmap. It keeps its size
            // and is pinned to the bottom of the tab bounds with Gravity.BOTTOM.
            view.tabSelectedIndicator.current.let {
                val bitmap = DrawableBitmaps.drawableToBitmap(it)
                result.add(
                    ElementBuilder.buildBitmapElement(
                        id = id + 3,
                        parentId = parentId,
                        rect = ViewBounds.alignInBounds(
                            tabBounds,
                            bitmap.width, bitmap.height, Gravity.BOTTOM
                        ),
                        bitmapInfo = bitmap,
                        name = "TabViewIndicator"
                    )
                )
            }
        }

        return result
    }
}
