/*
 * Second onboarding page, reporting index 2. It inflates its layout and attaches swipe handling to
 * the root. Both directions return newly constructed neighbors, page three forward and page one
 * back. The chain from one to four is linked only through these getNext and getPrev factories.
 */
package com.telvetro.hep.go.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.model.OnboardingPageFragment
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
class RtmOnboardingPageTwoFragment : MedBridgeFragment(), OnboardingPageFragment {
    lateinit var mainLayout: View

    override fun getOnboardingIndex() = 2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = inflater.inflate(R.layout.fragment_rtm_onboarding_two, container, false)
        return mainLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // mainLayout was assigned in onCreateView, which runs before this, so the lateinit is
        // initialized here.
        setupSwipeListener(requireActivity(), mainLayout)

    }

    override fun getNext(): OnboardingPageFragment {
        LogInstrumentation.d(TAG, "getNext:")
        return RtmOnboardingPageThreeFragment()
    }

    override fun getPrev(): OnboardingPageFragment {
        LogInstrumentation.d(TAG, "getPrev:")
        // Going back yields a fresh page one, not the instance the user started on.
        return RtmOnboardingPageOneFragment()
    }
}
