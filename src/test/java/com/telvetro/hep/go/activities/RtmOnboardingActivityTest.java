/*
 * Drives the monitoring onboarding pages. page() idles the looper and reads the fragment in the
 * container, tapFooter clicks a footer child by index, and swipeRight sends a touch sequence
 * across the shown page. The tests replay onboarding from Home's menu, then step forward, back and
 * to the end. They check that the first page ignores a back swipe and that saved state restores
 * the page. They also check that "watch later" on a non-replay records a showing count and time.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.model.OnboardingPageFragment;
import com.telvetro.hep.go.support.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class RtmOnboardingActivityTest {

    /**
     * Idling first lets a pending fragment transaction commit, so the container holds the page
     * just navigated to.
     */
    static OnboardingPageFragment page(RtmOnboardingActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (OnboardingPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rtm_onboarding_container);
    }

    /**
     * Footer buttons are found by child position. In the first footer, index 1 moves forward and
     * index 0 closes the onboarding; in the final footer, index 0 closes it.
     */
    static void tapFooter(RtmOnboardingActivity activity, int footer, int button) {
        ((ViewGroup) activity.findViewById(footer)).getChildAt(button).performClick();
    }

    /** A left-to-right swipe across the shown page. */
    static void swipeRight(RtmOnboardingActivity activity) {
        // The gesture runs from x 50 to 600 with only 10 pixels of vertical drift over 80 ms, so
        // it reads as a horizontal, rightward move that goes back one page.
        View view = ((Fragment) page(activity)).requireView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 300, 205, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 600, 210, 0));
    }

    @Test
    public void replayedFromHomeThePagesMoveForwardAndBackAndFinish() throws Exception {
        HomeActivity home = (HomeActivity) SignIn.withCode("LITE0002");
        home.onReplayOnboarding(new RoboMenuItem(R.id.onboardingMenuButton));
        Intent next = StartApp.settle(home);
        assertEquals(RtmOnboardingActivity.class.getName(), next.getComponent().getClassName());
        RtmOnboardingActivity onboarding = Robolectric.buildActivity(RtmOnboardingActivity.class, next).setup().get();
        // Pages are numbered from 1.
        assertEquals(1, page(onboarding).getOnboardingIndex());

        tapFooter(onboarding, R.id.rtm_onboarding_footer_first, 1);
        assertEquals(2, page(onboarding).getOnboardingIndex());
        tapFooter(onboarding, R.id.rtm_onboarding_footer_first, 1);
        assertEquals(3, page(onboarding).getOnboardingIndex());
        // From page 3, a right swipe goes back to page 2.
        swipeRight(onboarding);
        assertEquals(2, page(onboarding).getOnboardingIndex());
        tapFooter(onboarding, R.id.rtm_onboarding_footer_first, 1);
        tapFooter(onboarding, R.id.rtm_onboarding_footer_first, 1);
        // Page 4 is the last: the first footer hides and the final footer shows.
        assertEquals(4, page(onboarding).getOnboardingIndex());
        assertEquals(View.GONE, onboarding.findViewById(R.id.rtm_onboarding_footer_first).getVisibility());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.rtm_onboarding_footer_final).getVisibility());

        tapFooter(onboarding, R.id.rtm_onboarding_footer_final, 0);
        assertTrue(onboarding.isFinishing());
        // A replay from the menu is not counted as a showing.
        assertEquals(0, PrefKey.RTM_ONBOARDING_SHOWN_COUNT.getInt());
    }

    @Test
    public void theFirstPageStaysOnABackSwipeAndARotationKeepsThePage() throws Exception {
        ActivityController<RtmOnboardingActivity> controller = Robolectric.buildActivity(RtmOnboardingActivity.class).setup();
        RtmOnboardingActivity onboarding = controller.get();
        // On page 1 a back swipe has nowhere to go, so the index stays at 1.
        swipeRight(onboarding);
        assertEquals(1, page(onboarding).getOnboardingIndex());
        tapFooter(onboarding, R.id.rtm_onboarding_footer_first, 1);

        Bundle saved = new Bundle();
        // State is saved on page 2, and a new activity built from that bundle must open on the
        // same page.
        controller.saveInstanceState(saved);
        RtmOnboardingActivity again = Robolectric.buildActivity(RtmOnboardingActivity.class).setup(saved).get();
        assertEquals(2, page(again).getOnboardingIndex());
    }

    @Test
    public void watchLaterCountsAShowingWhenNotAReplay() throws Exception {
        RtmOnboardingActivity onboarding = Robolectric.buildActivity(RtmOnboardingActivity.class).setup().get();
        long before = System.currentTimeMillis();
        // Index 0 of the first footer closes the onboarding. Opened without the replay path, that
        // close adds one to the shown count and stamps the time, so the stored millis is at least
        // the time taken before the tap.
        tapFooter(onboarding, R.id.rtm_onboarding_footer_first, 0);
        assertTrue(onboarding.isFinishing());
        assertEquals(1, PrefKey.RTM_ONBOARDING_SHOWN_COUNT.getInt());
        assertTrue(PrefKey.RTM_ONBOARDING_LAST_SHOWN_MILLIS.getLong() >= before);
    }
}
