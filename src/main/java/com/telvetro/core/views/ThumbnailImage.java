/*
 * Subclasses AppCompatImageView with only the three standard view constructors. Each constructor
 * passes its arguments straight to the parent, so the class can be used in layouts just like its
 * parent.
 */
package com.telvetro.core.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class ThumbnailImage extends AppCompatImageView {

    public ThumbnailImage(Context context) {
        super(context);
    }

    public ThumbnailImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
