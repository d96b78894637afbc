/*
 * Runs one step of survey setup on a TelehealthSurveyActivity. Step 0 stops the loading spinner,
 * hides the overlay and shows a new SurveyStarsFragment in place, and any other step toggles the
 * survey page.
 */
package com.telvetro.hep.go.activities

import android.view.View
import com.telvetro.hep.go.fragments.SurveyStarsFragment
import com.telvetro.hep.go.model.SurveyFragment
import com.telvetro.core.activities.SlideDirection

class SurveySetupTask( private val activity: TelehealthSurveyActivity,
                        private val step: Int ): Runnable {

    override fun run(){

        when(step){

            0 -> {
                activity.surveyLoadingSpinner.stopAnimation()
                activity.surveyLoadingOverlay.visibility = View.GONE
                activity.currentFragment = SurveyStarsFragment()
                // An empty starsMessage leaves the fragment's message unset.
                if (activity.starsMessage.isNotEmpty())
                    (activity.currentFragment as SurveyFragment).setMessage(activity.starsMessage)
                activity.showSurveyFragment(SlideDirection.INPLACE)
            }

            else -> {
                activity.toggleSurveyPage()
            }
        }
    }
}
