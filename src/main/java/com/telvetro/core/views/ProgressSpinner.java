/*
 * Draws a circular progress view in three layers: a track oval, a progress arc growing clockwise
 * from the top, and three 120-degree spinner arcs. The spinner arcs are drawn only while the
 * invalidate runnable is pending on the main-thread handler, and each is shaded by its own sweep
 * gradient. readAttributes sets colors and stroke widths, then builds the shaders. onSizeChanged
 * rebuilds the shaders and bounds because they depend on the view's size. startAnimation and
 * stopAnimation post or remove the runnable.
 */
package com.telvetro.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.telvetro.core.AttrIds;
import com.telvetro.hep.go.R;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class ProgressSpinner extends ProgressBar {

    /**
     * Rectangle that the track and all arcs are drawn in; initShaders insets it from the view
     * edges.
     */
    public final RectF bounds;

    public final Paint progressPaint;
    public final Paint trackPaint;
    public final Paint spinnerPaint1;
    public final Paint spinnerPaint2;
    public final Paint spinnerPaint3;

    /**
     * Angle of the first spinner arc; the other two follow at +120 and +240 degrees. Nothing in
     * this class changes it.
     */
    public int startAngle = 0;
    /**
     * Read from attributes. Only its RGB bits are used, as the transparent end of each sweep
     * gradient.
     */
    public int gradientColor = 0;

    public SweepGradient gradientFirst;
    public SweepGradient gradientSecond;
    public SweepGradient gradientThird;
    public Matrix matrixBase;
    public Matrix matrix120;
    public Matrix matrix240;

    public Handler handler;
    public com.google.android.material.button.DeferredAction invalidateRunnable;

    public ProgressSpinner(Context context) {
        super(context);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);

        bounds = new RectF();

        readAttributes(null, 0);
    }

    public ProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);

        bounds = new RectF();

        readAttributes(attrs, 0);
    }

    public ProgressSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinnerPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);

        bounds = new RectF();

        readAttributes(attrs, defStyle);
    }

    /**
     * At construction getWidth and getHeight are 0. The centers and bounds computed then are
     * replaced when onSizeChanged calls this again with the real size.
     */
    public final void initShaders() {
        final float density = getResources().getDisplayMetrics().density;

        // Each gradient runs from gradientColor with alpha cleared (fully transparent) at 5% of
        // the turn to the spinner color at 33.3%, and holds that color beyond. With startAngle 0,
        // the first arc covers 0 to 120 degrees, so it fades in from 18 degrees to full color at
        // 120.
        gradientFirst = new SweepGradient(getWidth() / 2, getHeight() / 2,
                new int[]{gradientColor & 0xffffff, spinnerPaint1.getColor()},
                new float[]{0.05f, 0.333f});
        gradientSecond = new SweepGradient(getWidth() / 2, getHeight() / 2,
                new int[]{gradientColor & 0xffffff, spinnerPaint2.getColor()},
                new float[]{0.05f, 0.333f});
        gradientThird = new SweepGradient(getWidth() / 2, getHeight() / 2,
                new int[]{gradientColor & 0xffffff, spinnerPaint3.getColor()},
                new float[]{0.05f, 0.333f});

        matrixBase= new Matrix();
        matrix120 = new Matrix();
        matrix240 = new Matrix();

        // Rotating the second and third gradients by 120 and 240 degrees about the center lines
        // their fades up with the arcs drawn at startAngle + 120 and startAngle + 240.
        matrix120.postRotate(120f, getWidth() / 2, getHeight() / 2);
        matrix240.postRotate(240f, getWidth() / 2, getHeight() / 2);

        gradientFirst.setLocalMatrix(matrixBase);
        gradientSecond.setLocalMatrix(matrix120);
        gradientThird.setLocalMatrix(matrix240);

        // In the layout editor the shaders are not set, so the arcs use the plain spinner color.
        if (!isInEditMode()) {
            spinnerPaint1.setShader(gradientFirst);
            spinnerPaint2.setShader(gradientSecond);
            spinnerPaint3.setShader(gradientThird);
        }

        // Inset the arcs by 4 dp
        final float strokePad = 4 * density;
        // A stroke is centered on the oval's edge, so the 6 dp track and progress strokes reach 3
        // dp outside bounds; the 4 dp inset keeps them inside the view. At density 2 this is an 8
        // px inset for a 12 px stroke.
        bounds.set(strokePad, strokePad, getWidth() - strokePad, getHeight() - strokePad);
    }

    /**
     * Indexes 0 to 3 are positions in AttrIds.styleAttrIds: track, progress, gradient, spinner.
     * Reordering that array changes which color each paint gets. Missing attributes fall back to
     * the app colors. With null attrs every value is a default.
     */
    public final void readAttributes(AttributeSet attrs, int defStyle) {
        final float density = getResources().getDisplayMetrics().density;

        int defaultTrackColor = getResources().getColor(R.color.colorTransparent);
        int defaultProgressColor = getResources().getColor(R.color.colorSplashGradientStart);
        int defaultSpinnerColor = getResources().getColor(R.color.colorSplashGradientStart);
        int defaultSpinnerGradientColor = getResources().getColor(R.color.colorSplashGradientEnd);

        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, AttrIds.styleAttrIds, defStyle, 0);

        int trackColor;
        int progressColor;
        int spinnerColor;

        try {
            trackColor = typedArray.getColor(
                    0, defaultTrackColor);

            progressColor = typedArray.getColor(
                    1, defaultProgressColor);

            spinnerColor = typedArray.getColor(
                    3, defaultSpinnerColor);

            gradientColor = typedArray.getColor(
                    2, defaultSpinnerGradientColor);

        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            typedArray.recycle();
        }

        spinnerPaint1.setColor(spinnerColor);
        spinnerPaint1.setStyle(Paint.Style.STROKE);
        spinnerPaint1.setStrokeWidth(3 * density);

        spinnerPaint2.setColor(spinnerColor);
        spinnerPaint2.setStyle(Paint.Style.STROKE);
        spinnerPaint2.setStrokeWidth(3 * density);

        spinnerPaint3.setColor(spinnerColor);
        spinnerPaint3.setStyle(Paint.Style.STROKE);
        spinnerPaint3.setStrokeWidth(3 * density);

        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);

        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);

        // The shaders take the spinner colors set above, so this call must come after the setColor
        // calls.
        initShaders();

        // Created here because every constructor ends by calling readAttributes.
        handler = new Handler(Looper.getMainLooper());
        invalidateRunnable = new com.google.android.material.button.DeferredAction(this, 12);
    }

    public final void startAnimation() {
        // A runnable posted through a Handler is queued as a message with what 0, so this skips
        // posting while one is already pending and avoids stacking duplicates.
        if (!handler.hasMessages(0)) {
            // 16 ms is about one frame at 60 Hz.
            handler.postDelayed(invalidateRunnable, (long) 16f);
        }
    }

    public final void stopAnimation() {
        // Once nothing is pending, onDraw stops drawing the spinner arcs on the next redraw.
        handler.removeCallbacks(invalidateRunnable);
    }

    @Override
    public final synchronized void onDraw(Canvas canvas) {
        canvas.drawOval(bounds, trackPaint);

        if (getProgress() > 0) {
            // The sweep is proportional to progress over max: progress 25 of max 100 gives 90
            // degrees, drawn from -90, which is 12 o'clock.
            float angle = 360 * getProgress() / (float) getMax();
            canvas.drawArc(bounds, -90, angle, false, progressPaint);
        }

        // This is the same pending-message test that startAnimation uses, so the spinner shows
        // only between startAnimation and stopAnimation or the runnable's run.
        if (handler.hasMessages(0)) {
            canvas.drawArc(bounds, startAngle, 120, false, spinnerPaint1);
            canvas.drawArc(bounds, startAngle + 120, 120, false, spinnerPaint2);
            canvas.drawArc(bounds, startAngle + 240, 120, false, spinnerPaint3);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initShaders();
    }
}
