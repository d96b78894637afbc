/*
 * Snapshots a SeekBar as three elements: the whole view, then the thumb, then the track, each
 * taken from the current state of its drawable. ViewBounds.childBounds places the track inside the
 * view bounds, and thumbBounds then slides the thumb along that track in proportion to progress
 * over max. Ids rise by one from baseId, so the thumb gets baseId + 2 and the track baseId + 3.
 */
package sdk.pendo.io.mapper

import android.graphics.Rect
import android.widget.SeekBar

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.n9.DrawableBitmaps
import sdk.pendo.io.n9.ViewBounds
import sdk.pendo.io.r9.ElementBuilder
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode

@Instrumented
internal class SeekBarMapper(): SnapshotStrategy<SeekBar> {

    override fun collect(
        baseId: Int,
        view: SeekBar,
        parentId: Int,
        privacyMode: PrivacyMode
    ): List<DomElementBuilder> {
        val domElements = mutableListOf<DomElementBuilder>()
        val bounds = ViewBounds.boundsOf(view)
        var currentBaseId = baseId
        domElements.add(ElementBuilder.build(++currentBaseId, parentId, Rect(bounds), view))
        val thumbBitmap = DrawableBitmaps.toBitmap(view.thumb.current)
        val trackBitmap = DrawableBitmaps.toBitmap(view.progressDrawable.current)

        val trackBounds = ViewBounds
            .childBounds(
                parentBounds = bounds,
                childWidth = trackBitmap.width,
                childHeight = trackBitmap.height
            )
        // The thumb is measured from the track's left edge and width, so the track bounds must be
        // computed first, even though the thumb element is added to the list ahead of the track.
        val thumbRect = thumbBounds(view, trackBitmap.width, trackBounds.left, bounds, thumbBitmap.width, thumbBitmap.height )
        domElements.add(ElementBuilder.build(
            ++currentBaseId, parentId, thumbRect, thumbBitmap, "SeekbarThumb"))
        domElements.add(ElementBuilder.build(
            ++currentBaseId, parentId, trackBounds, trackBitmap, "SeekbarTrack"))
        return domElements
    }

    // Places the thumb along the track according to the current progress.
    private fun thumbBounds(
        bar: SeekBar,
        trackWidth: Int,
        trackLeft: Int,
        bounds: Rect,
        thumbWidth: Int,
        thumbHeight: Int,
        offsetX:Int = 0,
        offsetY:Int = 0
    ): Rect {
        val rect = Rect()
        rect.top = bounds.bottom.alignedStart(
            size = thumbHeight,
            gravityAlign = 2,
            offset = offsetY + bounds.top
        )
        // The bottom coordinate is the top plus the thumb height.
        rect.bottom = rect.top + thumbHeight
        // The thumb is centred on the progress point. With trackLeft 20, trackWidth 200, progress
        // 25 of max 100 and thumbWidth 30, left is 20 - 15 + 50 = 55 and the thumb spans 55..85.
        // offsetX and offsetY are 0 in the only call.
        rect.left =
            trackLeft + offsetX - thumbWidth / 2 + (trackWidth * (bar.progress.toFloat() / bar.max.toFloat())).toInt()
        // The right coordinate is the left plus the thumb width.
        rect.right = rect.left + thumbWidth
        return rect
    }
}
