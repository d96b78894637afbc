/*
 * Builds the snapshot elements for a framework Switch: a container for the full view, then the
 * track rendered as a bitmap at the end edge and offset by switchPadding, then the thumb inside
 * the track, and finally the text element at the start edge using the given privacyMode. The track
 * and the thumb are added only when their drawables exist. Every element shares parentId and takes
 * the next id after baseId.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.view.Gravity
import android.widget.Switch

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.n9.DrawableBitmaps
import sdk.pendo.io.n9.ViewBounds
import sdk.pendo.io.r9.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
internal class SwitchMapper(): SnapshotStrategy<Switch> {
    override fun collect(
        baseId: Int,
        view: Switch,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val ret = mutableListOf<DomElementBuilder>()

        val bounds = ViewBounds.boundsOf(view)
        var currentBaseId = baseId
        // The container receives its own copy of bounds, while the text element at the end
        // receives bounds itself.
        ret.add(ElementBuilder.build(++currentBaseId, parentId, Rect(bounds), view))

        val trackDrawable = view.trackDrawable?.current
        // trackBounds starts as the view bounds, so when there is no track drawable the thumb is
        // aligned within the whole view.
        var trackBounds = bounds

        trackDrawable?.let {
            val trackBitmap = DrawableBitmaps.toBitmap(it)
            trackBounds = ViewBounds.childBounds(
                parentBounds = bounds, childWidth = trackBitmap.width,
                childHeight = trackBitmap.height, halignGravity = Gravity.END,
                offset = view.switchPadding
            )
            ret.add(ElementBuilder.build(++currentBaseId, parentId, trackBounds, trackBitmap, "SwitchTrack"))
        }
        val thumbDrawable = view.thumbDrawable?.current
        thumbDrawable?.let {
            val thumbBitmap = DrawableBitmaps.toBitmap(it)
            val thumbBounds = ViewBounds.childBounds(
                parentBounds = trackBounds, childWidth = thumbBitmap.width,
                childHeight = thumbBitmap.height,
                halignGravity = if (view.isChecked) Gravity.END else Gravity.START
            )
            ret.add(ElementBuilder.build(
                ++currentBaseId, parentId, thumbBounds, thumbBitmap, "SwitchThumb"))
        }
        ret.add(ElementBuilder.build(
            ++currentBaseId, parentId, privacyMode = privacyMode, bounds, view, Gravity.START ))
        return ret
    }
}
