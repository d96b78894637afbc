/*
 * Draws a horizontal bar, filled from the left edge in proportion to progress over maxProgress.
 * The color and both values come from layout attributes, with colorPrimary, 0 and 100 as defaults
 * when attributes are absent. Each setter updates a field and calls postInvalidate, so it can be
 * called from any thread. onDraw then redraws from the current fields.
 */
package com.telvetro.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telvetro.core.AttrIds;
import com.telvetro.hep.go.R;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class SimpleProgressBar extends View {

    public int getMaxProgress() {
        return maxProgress;
    }

    public int maxProgress;

    public int getProgress() {
        return progress;
    }

    public int progress;

    public final Paint progressPaint;

    public SimpleProgressBar(Context context) {
        super(context);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        readAttributes(context, null);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        readAttributes(context, attrs);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        readAttributes(context, attrs);
    }

    /**
     * Indexes 2, 1 and 0 are positions in AttrIds.layoutAttrIds for color, progress and max. A
     * change to that array's order must be matched here.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs, AttrIds.layoutAttrIds, 0, 0);
            try {
                progressPaint.setColor(typedArray.getColor(
                        2,
                        getResources().getColor(R.color.colorPrimary)));

                progress = typedArray.getInteger(
                        1, 0);

                maxProgress = typedArray.getInteger(
                        0, 100);
            } finally {
                // Recycled in finally so the TypedArray is returned even if a read throws.
                typedArray.recycle();
            }
        } else {
            progressPaint.setColor(getResources().getColor(R.color.colorPrimary));
            progress = 0;
            maxProgress = 100;
        }
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        // postInvalidate queues a redraw from any thread, unlike invalidate, which must run on the
        // UI thread.
        postInvalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        postInvalidate();
    }

    @Override
    public final synchronized void onDraw(Canvas canvas) {
        // Zero or negative progress draws nothing, leaving only the view's background.
        if (getProgress() > 0) {
            float width = getWidth();

            // Float division avoids truncating to 0 before scaling: progress 30 of max 100 on a
            // 200 px view gives 60 px.
            int progressWidth = (int)((float) progress / maxProgress * width);

            canvas.drawRect(0f, 0f, progressWidth, getHeight(), progressPaint);
        }
    }
}
