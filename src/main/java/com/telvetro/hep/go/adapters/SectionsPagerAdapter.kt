/*
 * Builds a two-page pager: a per-day page and an all-time page, with titles taken from string
 * resources. Both fragments are created once when the adapter is constructed. Every getItem call
 * returns those same instances, so list order decides which page sits at each position.
 */
package com.telvetro.hep.go.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.fragments.AllTimeFragment
import com.telvetro.hep.go.fragments.DayFragment
import com.telvetro.hep.go.fragments.MyActivityFragment
import com.newrelic.agent.android.instrumentation.Instrumented

import java.util.ArrayList

@Instrumented
class SectionsPagerAdapter(parent: MyActivityFragment, fm: FragmentManager) : FragmentPagerAdapter(fm, 1) {
    /**
     * The index in this list is the page position. getPageTitle assumes index 0 is the day page
     * and index 1 is the all-time page, and returns null for any other position.
     */
    val fragments: ArrayList<Fragment> = ArrayList()

    init {
        fragments.clear()
        fragments.add(0, DayFragment())
        fragments.add(1, AllTimeFragment())
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
    
    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> {
                return HepApplication.getResourceString(R.string.my_activity_activity_heading)
            }
            1 -> {
                return HepApplication.getResourceString(R.string.my_activity_achievements_heading)
            }
            else -> {
            }
        }
        return null
    }
}
