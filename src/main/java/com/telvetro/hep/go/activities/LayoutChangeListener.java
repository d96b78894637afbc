package com.telvetro.hep.go.activities;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;
    public final Object target;
    public final int mode;

    /**
     * @param view the view whose layout is observed
     * @param mode 0 - measure the keyboard height and resize the chat
     * @param target the object that handles the layout change
     */
    public LayoutChangeListener(View view, int mode, Object target) {
        this.mode = mode;
        this.view = view;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        switch (mode) {

            case 0:
                TelehealthActivity thActivity = (TelehealthActivity) target;
                // fraction of the screen height above which the keyboard is assumed visible
                final double SOFT_KEYBOARD_THRESHOLD = 0.15;

                final Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                final int screenHeight = view.getRootView().getHeight();

                // r.bottom is the bottom of the visible display frame
                final int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * SOFT_KEYBOARD_THRESHOLD) {
                    // if soft keypadHeight is 15% more of the screen, we can assume the keyboard is visible
                    if (!thActivity.getKeyboardVisible()) {
                        thActivity.setKeyboardVisible(true);
                        // keyboard visible adjust chat view height
                        thActivity.setChatHeight(true);
                    }
                } else {
                    // otherwise, we can assume the keyboard is hidden
                    if (thActivity.getKeyboardVisible()) {
                        thActivity.setKeyboardVisible(false);
                        // the chat height only needs to update if state changes
                        thActivity.setChatHeight(false);
                    }
                }
                break;

        }
    }
}
