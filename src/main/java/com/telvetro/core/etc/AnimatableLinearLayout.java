/*
 * LinearLayout whose translation can be driven as a fraction of its own size, for property
 * animators that use xFraction or yFraction. A setter called before layout (height 0) only stores
 * the value and registers one LinearLayoutPreDrawListener. That listener removes itself and calls
 * the setter again once sizes are known.
 */
package com.telvetro.core.etc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class AnimatableLinearLayout
  extends LinearLayout
{
  /**
   * Last requested fractions, kept so the deferred pre-draw pass can reapply them.
   */
  public float xFraction = 0.0F; public float yFraction = 0.0F;

  public ViewTreeObserver.OnPreDrawListener preDrawListener = null;

  public AnimatableLinearLayout(Context context) {
    super(context);
  }

  public AnimatableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public AnimatableLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setXFraction(float xFraction) {
    this.xFraction = xFraction;

    // Not laid out yet: apply the fraction on the next pre-draw pass.
    if (getHeight() == 0) {
      if (this.preDrawListener == null) {
        this.preDrawListener = new LinearLayoutPreDrawListener(this, 0);
        getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
      }
      return;
    }
    // Width 400 and fraction 0.25 give a translation of 100 pixels.
    setTranslationX(getWidth() * xFraction);
  }

  public float getXFraction() {
    return this.xFraction;
  }

  public void setYFraction(float yFraction)
  {
    this.yFraction = yFraction;

    if (getHeight() == 0) {
      if (this.preDrawListener == null) {
        this.preDrawListener = new LinearLayoutPreDrawListener(this, 1);
        getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
      }
      return;
    }
    setTranslationY(getHeight() * yFraction);
  }

  public float getYFraction() {
    return this.yFraction;
  }
}
