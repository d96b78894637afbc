/*
 * One-shot pre-draw listener for AnimatableRelativeLayout. It unregisters the layout's stored
 * listener, then replays the saved x or y fraction through the setter, which now sees a height and
 * sets the translation.
 */
package com.telvetro.core.etc;

import android.view.ViewTreeObserver;

public final class RelativeLayoutPreDrawListener
  implements ViewTreeObserver.OnPreDrawListener
{
  // 0: x fraction, otherwise y fraction.
  public final int mode;
  public final AnimatableRelativeLayout layout;

  public RelativeLayoutPreDrawListener(AnimatableRelativeLayout layout, int mode)
  {
    this.mode = mode;this.layout = layout;
  }

  @Override
  public final boolean onPreDraw()
  {
    (mode != 0 ? this.layout.getViewTreeObserver() : this.layout.getViewTreeObserver())
      .removeOnPreDrawListener(layout.preDrawListener);

    AnimatableRelativeLayout target = this.layout;
    if (mode != 0) {
      target.setYFraction(layout.yFraction);
    } else {
      target.setXFraction(layout.xFraction);
    }

    // Returning true lets this frame draw.
    return true;
  }
}
