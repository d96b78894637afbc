/*
 * Forwards a view's touch events according to an action code fixed at construction: codes 0 and 1
 * pass the event straight to the GestureDetector, and every other code delegates to
 * OnboardingPageFragment.handleTouch along with the view.
 */
package com.telvetro.hep.go.fragments;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telvetro.hep.go.model.OnboardingPageFragment;

public final class GestureTouchListener implements View.OnTouchListener {
    public final int action;
    public final GestureDetector detector;

    public GestureTouchListener(GestureDetector gestureDetector, int action) {
        this.action = action;
        this.detector = gestureDetector;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Whichever branch runs, its boolean becomes the listener's answer to Android on whether
        // the touch was consumed.
        switch (this.action) {
            case 0:
                return this.detector.onTouchEvent(motionEvent);
            case 1:
                return this.detector.onTouchEvent(motionEvent);
            default:
                return OnboardingPageFragment.handleTouch(this.detector, view, motionEvent);
        }
    }
}
