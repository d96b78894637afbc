/*
 * Snapshots an AppCompat SwitchCompat as up to four elements: the whole view, the track bitmap at
 * the end edge, the thumb bitmap placed inside the track according to its checked state, and the
 * text at the start edge. The track and the thumb are each skipped when their drawable is null.
 * Ids are taken in order from baseId + 1, so a missing track moves every later id down by one.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.view.Gravity

import androidx.appcompat.widget.SwitchCompat

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.n9.DrawableBitmaps
import sdk.pendo.io.n9.ViewBounds
import sdk.pendo.io.r9.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
internal class SwitchCompatMapper(): SnapshotStrategy<SwitchCompat> {
    override fun collect(
        baseId: Int,
        view: SwitchCompat,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val ret = mutableListOf<DomElementBuilder>()

        val bounds = ViewBounds.boundsOf(view)
        var currentId = baseId
        ret.add(ElementBuilder.build(++currentId, parentId,
            Rect(bounds), view))

        val trackDrawable = view.trackDrawable?.current
        // Without a track drawable, the thumb is laid out against the whole view's bounds instead
        // of a track.
        var trackBounds = bounds
        trackDrawable?.let {
            val trackBitmap = DrawableBitmaps.toBitmap(it)
            trackBounds = ViewBounds.childBounds(
                parentBounds = bounds, childWidth = trackBitmap.width,
                childHeight = trackBitmap.height, halignGravity = Gravity.END,
                offset = view.switchPadding
            )
            ret.add(ElementBuilder.build(++currentId, parentId, trackBounds, trackBitmap, "SwitchTrack"))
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
                ++currentId, parentId, thumbBounds, thumbBitmap, "SwitchThumb"))
        }

        ret.add(ElementBuilder.build(
            ++currentId, parentId, privacyMode = privacyMode, bounds, view, Gravity.START))
        return ret
    }
}
