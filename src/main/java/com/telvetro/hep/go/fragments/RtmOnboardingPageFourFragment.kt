/*
 * Last of the four onboarding pages, reporting index 4. It inflates its layout and attaches the
 * shared swipe handling to the root view. getPrev builds a fresh page three each time, while
 * getNext returns this same instance, so moving forward from the end stays on this page.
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
class RtmOnboardingPageFourFragment: MedBridgeFragment(),
    OnboardingPageFragment
{
    lateinit var mainLayout: View

    override fun getOnboardingIndex() = 4

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = inflater.inflate(R.layout.fragment_rtm_onboarding_four, container, false)
        return mainLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onCreateView has already assigned mainLayout by this point, so the lateinit is safe to
        // read when the swipe listener is attached.
        setupSwipeListener(requireActivity(), mainLayout)

    }

    override fun getNext(): OnboardingPageFragment {
        LogInstrumentation.d(TAG, "getNext:")
        // Returning this instead of a new page marks the end of the sequence.
        return this
    }

    override fun getPrev(): OnboardingPageFragment {
        LogInstrumentation.d(TAG, "getPrev:")
        return RtmOnboardingPageThreeFragment()
    }
}
