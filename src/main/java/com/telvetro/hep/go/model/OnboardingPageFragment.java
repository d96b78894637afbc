package com.telvetro.hep.go.model;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvetro.hep.go.fragments.GestureDetectorListener;
import com.telvetro.hep.go.fragments.GestureTouchListener;

/**
 * A page of an onboarding sequence, shown one at a time in its activity's container. Pages are
 * numbered from 1; getNext on the last page and getPrev on the first return the page itself.
 */
public interface OnboardingPageFragment {
    /** Swipe kind handled by GestureDetectorListener and GestureTouchListener for onboarding. */
    int SWIPE_KIND = 2;

    int getOnboardingIndex();

    OnboardingPageFragment getNext();

    OnboardingPageFragment getPrev();

    /**
     * Lets the page be swiped: a swipe to the left moves to the next page, to the right back to
     * the previous one.
     */
    default void setupSwipeListener(Activity activity, View view) {
        GestureDetector detector = new GestureDetector(activity, new GestureDetectorListener((Fragment) this, SWIPE_KIND));
        view.setOnTouchListener(new GestureTouchListener(detector, SWIPE_KIND));
    }

    /**
     * Passes the event to the detector; a finished tap also counts as a click on the page, for
     * accessibility services.
     */
    static boolean handleTouch(GestureDetector detector, View view, MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            view.performClick();
        }
        return handled;
    }
}
