/*
 * First onboarding page, reporting index 1. It inflates its layout and attaches swipe handling to
 * that root view. getNext builds a new page two on each call, while getPrev returns this same
 * instance, so moving backward from the start stays on this page.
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
class RtmOnboardingPageOneFragment : MedBridgeFragment(), OnboardingPageFragment {
    lateinit var mainLayout: View

    override fun getOnboardingIndex() = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = inflater.inflate(R.layout.fragment_rtm_onboarding_one, container, false)
        return mainLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Depends on onCreateView having set mainLayout first; reading the lateinit before the
        // view exists would throw.
        setupSwipeListener(requireActivity(), mainLayout)

    }

    override fun getNext(): OnboardingPageFragment {
        LogInstrumentation.d(TAG, "getNext:")
        return RtmOnboardingPageTwoFragment()
    }

    override fun getPrev(): OnboardingPageFragment {
        LogInstrumentation.d(TAG, "getPrev:")
        // The same instance comes back, so there is no page before this one.
        return this
    }
}
