package com.telvetro.core.etc;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class LinearLayoutPreDrawListener
  implements ViewTreeObserver.OnPreDrawListener
{
  // 0: x fraction of an AnimatableLinearLayout, 1: its y fraction. (The coordinator-layout mode
  // belonged to that library's own pre-draw pass and is left to it.)
  public final int mode;
  public final ViewGroup target;

  public LinearLayoutPreDrawListener(ViewGroup target, int mode)
  {
    this.mode = mode;this.target = target;
  }

  @Override
  public final boolean onPreDraw()
  {
    // Unregisters the listener first so that it stops firing, then reapplies the stored fraction
    // now that layout has run.
    switch (this.mode) {
    case 0: {
      AnimatableLinearLayout layout = (AnimatableLinearLayout)this.target;
      layout.getViewTreeObserver().removeOnPreDrawListener(layout.preDrawListener);
      layout.setXFraction(layout.xFraction);
      break;
    }
    case 1: {
      AnimatableLinearLayout layout = (AnimatableLinearLayout)this.target;
      layout.getViewTreeObserver().removeOnPreDrawListener(layout.preDrawListener);
      layout.setYFraction(layout.yFraction);
      break;
    }
    }

    // Returning true lets the current frame draw.
    return true;
  }
}
