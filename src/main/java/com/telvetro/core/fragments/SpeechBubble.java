package com.telvetro.core.fragments;

import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.button.DeferredAction;

import android.os.Handler;
import android.os.Looper;

/**
 * A short-lived bubble (e.g. "your program was updated" over the GO button). Unlike the onboarding
 * tooltip it takes no touches, so the screen below stays usable, and it hides itself after
 * {@link #SHOW_DURATION} (DeferredAction kind 11).
 */
public class SpeechBubble extends OnboardingTooltip {
    public static final long INITIAL_RENDER_DELAY = 1000L;
    public static final long SHOW_DURATION = 4000L;

    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    private DeferredAction hideAction;

    public static void hide(SpeechBubble bubble) {
        OnboardingTooltip.hide(bubble);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        if (hideAction == null) {
            hideAction = new DeferredAction(this, 11);
        }
        hideHandler.removeCallbacks(hideAction);
        hideHandler.postDelayed(hideAction, SHOW_DURATION);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hideAction != null) {
            hideHandler.removeCallbacks(hideAction);
        }
    }
}
