package com.telvetro.hep.go.fragments

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import com.telvetro.hep.go.activities.RtmOnboardingActivity
import com.telvetro.hep.go.activities.TelehealthSurveyActivity
import com.telvetro.hep.go.model.OnboardingPageFragment

/**
 * Swipes on a page. An onboarding page is tagged with OnboardingPageFragment.SWIPE_KIND; a survey
 * page with the page's TABS ordinal. A right-to-left swipe on the
 * ratings page moves on to feedback, and a left-to-right swipe on the feedback page goes back to the
 * ratings. Mostly vertical or short moves are left alone.
 */
class GestureDetectorListener(val fragment: Fragment, val tab: Int) : GestureDetector.SimpleOnGestureListener() {

    // The detector only sees the rest of a gesture when its down event is claimed.
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val dx = if (e1 != null) e2.x - e1.x else velocityX
        val dy = if (e1 != null) e2.y - e1.y else velocityY
        if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy)) {
            return false
        }
        // An onboarding page: left goes to the next page, right back to the previous one.
        if (tab == OnboardingPageFragment.SWIPE_KIND) {
            val onboarding = fragment.activity as? RtmOnboardingActivity ?: return false
            if (dx < 0) onboarding.nextPage() else onboarding.prevPage()
            return true
        }
        val activity = fragment.activity as? TelehealthSurveyActivity ?: return false
        val toFeedback = tab == TelehealthSurveyActivity.TABS.RATINGS.ordinal && dx < 0
        val toRatings = tab == TelehealthSurveyActivity.TABS.FEEDBACK.ordinal && dx > 0
        if (toFeedback || toRatings) {
            activity.toggleSurveyPage()
            return true
        }
        return false
    }

    companion object {
        private const val SWIPE_MIN_DISTANCE = 100f
    }
}
