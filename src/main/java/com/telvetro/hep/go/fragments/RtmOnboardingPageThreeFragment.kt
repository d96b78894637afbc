/*
 * Third onboarding page, reporting index 3. It inflates its layout and attaches swipe handling to
 * it. Both navigation methods construct new fragments instead of reusing instances: forward goes
 * to a fresh page four and back to a fresh page two, so each move starts the neighbor page from
 * scratch.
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
class RtmOnboardingPageThreeFragment: MedBridgeFragment(),
    OnboardingPageFragment
{
    lateinit var mainLayout: View

    override fun getOnboardingIndex() = 3

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = inflater.inflate(R.layout.fragment_rtm_onboarding_three, container, false)
        return mainLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener goes on the root view inflated in onCreateView, which the fragment
        // lifecycle runs before this method.
        setupSwipeListener(requireActivity(), mainLayout)

    }

    override fun getNext(): OnboardingPageFragment {
        LogInstrumentation.d(TAG, "getNext:")
        // A new instance is built on every call, so repeated navigation does not share one page
        // four.
        return RtmOnboardingPageFourFragment()
    }

    override fun getPrev(): OnboardingPageFragment {
        LogInstrumentation.d(TAG, "getPrev:")
        return RtmOnboardingPageTwoFragment()
    }
}
