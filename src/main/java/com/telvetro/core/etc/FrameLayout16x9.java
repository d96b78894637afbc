package com.telvetro.core.etc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that is always 16:9: its height follows the width it is given. For example, a
 * width of 1920 px gives a height of 1080 px.
 */
public class FrameLayout16x9 extends FrameLayout {

    public FrameLayout16x9(Context context) {
        super(context);
    }

    public FrameLayout16x9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayout16x9(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = width * 9 / 16;
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
