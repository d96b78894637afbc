/*
 * Runs a four-page onboarding flow: it shows one page fragment at a time in a container and keeps
 * four page indicators and two footers matched to the page on screen. onCreate finds the views,
 * restores any saved page number, creates the fragment for that page and shows it in place.
 * nextPage and prevPage ask the current fragment for its neighbour and slide the new one in. The
 * page number is saved from the current fragment, so a recreated activity resumes where the user
 * was. Both closing handlers record a last-shown time and a shown count in preferences, unless the
 * launching intent carried the skip flag.
 */
package com.telvetro.hep.go.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.telvetro.core.activities.MedBridgeActivity
import com.telvetro.core.activities.SlideDirection
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.fragments.RtmOnboardingPageFourFragment
import com.telvetro.hep.go.fragments.RtmOnboardingPageOneFragment
import com.telvetro.hep.go.fragments.RtmOnboardingPageThreeFragment
import com.telvetro.hep.go.fragments.RtmOnboardingPageTwoFragment
import com.telvetro.hep.go.model.OnboardingPageFragment
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
class RtmOnboardingActivity: HepGoObserverActivity()
{
    /**
     * The four indicators are found once in onCreate and then only have their drawables swapped by
     * showPage.
     */
    private lateinit var rtmOnboardingPageOneIndicator: ImageView
    private lateinit var rtmOnboardingPageTwoIndicator: ImageView
    private lateinit var rtmOnboardingPageThreeIndicator: ImageView
    private lateinit var rtmOnboardingPageFourIndicator: ImageView

    /**
     * Footer views: the first footer is visible on pages 1 to 3, and the final footer is visible
     * only on page 4.
     */
    private lateinit var rtmOnboardingFooterFirst: View
    private lateinit var rtmOnboardingFooterFinal: View

    /**
     * Page currently on screen; its onboardingIndex drives the indicators and the saved state, and
     * its getNext and getPrev supply the neighbouring pages.
     */
    private var currentFragment: OnboardingPageFragment? = null

    /**
     * Selects the large or the regular indicator drawables in showPage.
     */
    private var largeScreen: Boolean = false
    /**
     * When true, updateRtmCaches returns without touching preferences.
     */
    private var skipTracking: Boolean = false

    /**
     * One-based page number; the when in onCreate creates a page only for the values 1 to 4. After
     * onCreate it is written only in onSaveInstanceState, so during navigation it does not follow
     * the page on screen.
     */
    private var pageIndex: Int = 1
    private val pageIndexKey = "page_index"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rtm_onboarding)

        // The same root view is padded for edge-to-edge display and its tag later decides
        // largeScreen.
        val scrollerView: View = findViewById(R.id.content_root)!!
        setEdgeToEdgePadding(scrollerView)

        rtmOnboardingPageOneIndicator       = findViewById(R.id.rtm_onboarding_indicator_one)!!
        rtmOnboardingPageTwoIndicator       = findViewById(R.id.rtm_onboarding_indicator_two)!!
        rtmOnboardingPageThreeIndicator     = findViewById(R.id.rtm_onboarding_indicator_three)!!
        rtmOnboardingPageFourIndicator      = findViewById(R.id.rtm_onboarding_indicator_four)!!

        rtmOnboardingFooterFirst            = findViewById(R.id.rtm_onboarding_footer_first)!!
        rtmOnboardingFooterFinal            = findViewById(R.id.rtm_onboarding_footer_final)!!

        // On a fresh launch there is no bundle and pageIndex keeps its default of 1, so the flow
        // starts on the first page.
        if (savedInstanceState != null) {
            // restore pageIndex
            if (savedInstanceState.containsKey(pageIndexKey)) {
                pageIndex = savedInstanceState.getInt(pageIndexKey)
                LogInstrumentation.d(logTag,"have save state, page=$pageIndex")
            }
        }

        // Only the presence of the extra is checked, so any value, including false, turns tracking
        // off.
        if (intent.hasExtra("skip_tracking_flag")) {
            skipTracking = true
        }

        // True only when the root view's tag equals the string "large"; any other tag gives the
        // regular indicator drawables.
        largeScreen = scrollerView.tag.equals("large")
        LogInstrumentation.d(logTag,"onCreate: largeScreen=$largeScreen")

        // user could have already seen one or more onboarding pages
        when(pageIndex) {
            // Each branch builds a new fragment instance for the restored page; for example, a
            // saved value of 3 reopens on page three.
            1 -> {
                currentFragment = RtmOnboardingPageOneFragment()
            }
            2 -> {
                currentFragment = RtmOnboardingPageTwoFragment()
            }
            3 -> {
                currentFragment = RtmOnboardingPageThreeFragment()
            }
            4 -> {
                currentFragment = RtmOnboardingPageFourFragment()
            }
        }

        // Uses INPLACE, which switches to the fragment rather than sliding it, because there is no
        // previous page to move from.
        showPage(SlideDirection.INPLACE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Read from the fragment rather than from the field, because nextPage and prevPage replace
        // currentFragment without updating pageIndex.
        pageIndex = currentFragment!!.onboardingIndex
        LogInstrumentation.d(logTag,"saving page=$pageIndex")

        outState.putInt(pageIndexKey, pageIndex)
    }

    // ======================================================================================
    // onboarding
    // ======================================================================================

    fun rtmOnboardingGetStarted(view: View) {
        LogInstrumentation.d(logTag,"rtmOnboardingGetStarted:")

        // Preferences are written before finish so the visit is recorded even though the activity
        // is closing.
        updateRtmCaches()
        finish()        // closes onboarding
    }

    /**
     * Takes the clicked View so it can be wired as a click handler; the view itself is ignored.
     */
    fun rtmOnboardingNextPage(view: View) {
        nextPage()
    }

    fun rtmOnboardingWatchLater(view: View) {
        LogInstrumentation.d(logTag,"rtmOnboardingWatchLater:")

        // Same steps as rtmOnboardingGetStarted: this path also counts as a completed showing.
        updateRtmCaches()
        finish()        // closes onboarding
    }

    fun nextPage() {
        LogInstrumentation.d(logTag,"nextFragment")

        // Copied to a local value so the null check and the getNext call see the same instance.
        val cf = currentFragment
        if (cf !=null) {
            // Whatever getNext returns becomes the current page; which page it is, including on
            // page 4, is up to the fragment.
            currentFragment = cf.getNext()
            // Forward moves use RIGHT; prevPage uses LEFT.
            showPage(SlideDirection.RIGHT)
        } else
            LogInstrumentation.d(logTag,"nextFragment: no next, ignore")
    }

    /**
     * Back one page (a right swipe on the page); on the first page, whose getPrev is itself, the
     * same page stays.
     */
    fun prevPage() {
        LogInstrumentation.d(logTag,"prevFragment")

        val cf = currentFragment
        if (cf != null) {
            currentFragment = cf.getPrev()
            showPage(SlideDirection.LEFT)
        }
    }

    private fun showPage(dir: SlideDirection) {
        // show the current fragment in the onboarding container
        when (dir) {
            // The cast assumes currentFragment is set and is a Fragment; the page classes are
            // treated as fragments here.
            SlideDirection.LEFT -> MedBridgeActivity.slideLeftToFragment(this, currentFragment as Fragment, R.id.rtm_onboarding_container)
            SlideDirection.RIGHT -> MedBridgeActivity.slideRightToFragment(this, currentFragment as Fragment, R.id.rtm_onboarding_container)
            SlideDirection.INPLACE -> MedBridgeActivity.switchToFragment(this, currentFragment as Fragment, R.id.rtm_onboarding_container)
            else -> {}
        }

        // update page indicators and footer UI
        when (currentFragment!!.onboardingIndex) {
            // Each branch fills only the indicator for its own page and empties the other three,
            // using the large or regular set; for example, index 3 on a large screen fills
            // indicator three with the large filled drawable.
            1 -> {
                if (largeScreen) {
                    LogInstrumentation.d(logTag, "updateUI: largeScreen")

                    rtmOnboardingPageOneIndicator.setImageResource(R.drawable.ic_tab_indicator_large_filled)
                    rtmOnboardingPageTwoIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageThreeIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageFourIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                } else {
                    LogInstrumentation.d(logTag, "updateUI: NOT largeScreen")

                    rtmOnboardingPageOneIndicator.setImageResource(R.drawable.ic_tab_indicator_filled)
                    rtmOnboardingPageTwoIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageThreeIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageFourIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                }

                // Pages 1 to 3 keep the first footer showing and hide the final one with GONE, so
                // it takes no layout space.
                rtmOnboardingFooterFirst.visibility = View.VISIBLE
                rtmOnboardingFooterFinal.visibility = View.GONE
            }
            2 -> {
                if (largeScreen) {
                    LogInstrumentation.d(logTag,"updateUI: largeScreen")

                    rtmOnboardingPageOneIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageTwoIndicator.setImageResource(R.drawable.ic_tab_indicator_large_filled)
                    rtmOnboardingPageThreeIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageFourIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                } else {
                    LogInstrumentation.d(logTag,"updateUI: NOT largeScreen")

                    rtmOnboardingPageOneIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageTwoIndicator.setImageResource(R.drawable.ic_tab_indicator_filled)
                    rtmOnboardingPageThreeIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageFourIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                }

                rtmOnboardingFooterFirst.visibility = View.VISIBLE
                rtmOnboardingFooterFinal.visibility = View.GONE
            }
            3 -> {
                if (largeScreen) {
                    LogInstrumentation.d(logTag,"updateUI: largeScreen")

                    rtmOnboardingPageOneIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageTwoIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageThreeIndicator.setImageResource(R.drawable.ic_tab_indicator_large_filled)
                    rtmOnboardingPageFourIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                } else {
                    LogInstrumentation.d(logTag,"updateUI: NOT largeScreen")

                    rtmOnboardingPageOneIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageTwoIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageThreeIndicator.setImageResource(R.drawable.ic_tab_indicator_filled)
                    rtmOnboardingPageFourIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                }

                rtmOnboardingFooterFirst.visibility = View.VISIBLE
                rtmOnboardingFooterFinal.visibility = View.GONE
            }
            4 -> {
                if (largeScreen) {
                    LogInstrumentation.d(logTag,"updateUI: largeScreen")

                    rtmOnboardingPageOneIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageTwoIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageThreeIndicator.setImageResource(R.drawable.ic_tab_indicator_large_empty)
                    rtmOnboardingPageFourIndicator.setImageResource(R.drawable.ic_tab_indicator_large_filled)
                } else {
                    LogInstrumentation.d(logTag,"updateUI: NOT largeScreen")

                    rtmOnboardingPageOneIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageTwoIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageThreeIndicator.setImageResource(R.drawable.ic_tab_indicator_empty)
                    rtmOnboardingPageFourIndicator.setImageResource(R.drawable.ic_tab_indicator_filled)
                }

                // The last page swaps the footers, showing only the final footer.
                rtmOnboardingFooterFirst.visibility = View.GONE
                rtmOnboardingFooterFinal.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Records one completed showing: it stores the current time in epoch milliseconds and adds one
     * to the stored count.
     */
    private fun updateRtmCaches() {
        // tracking is not updated on a manual launch
        if (skipTracking) {
            LogInstrumentation.d(logTag,"updateRtmCaches: manual launch, skip updating rtm caches")
            return
        }

        val now = System.currentTimeMillis()
        PrefKey.RTM_ONBOARDING_LAST_SHOWN_MILLIS.setLong(now)

        // Reads and then writes in two steps; for example, a stored count of 2 becomes 3.
        val count = PrefKey.RTM_ONBOARDING_SHOWN_COUNT.getInt() + 1
        LogInstrumentation.d(logTag,"updateRtmCaches: set last shown and count to $count")
        PrefKey.RTM_ONBOARDING_SHOWN_COUNT.setInt(count)
    }

}
