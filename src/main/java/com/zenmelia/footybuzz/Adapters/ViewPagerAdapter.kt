/*
 * Supplies the three fixed pages of a ViewPager (live, news and standings) and creates a new
 * fragment for each position the pager requests; getPageTitle returns no page titles.
 */
package com.zenmelia.footybuzz.Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zenmelia.footybuzz.Fragments.LiveFragment
import com.zenmelia.footybuzz.Fragments.NewsFragment
import com.zenmelia.footybuzz.Fragments.StandingsFragment

class ViewPagerAdapter(fm: FragmentManager, val inReview: Boolean) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Positions above 2 fall back to LiveFragment, although getCount limits the pager to
        // positions 0 through 2.
        return when (position) {
            0 -> LiveFragment()
            1 -> NewsFragment()
            2 -> StandingsFragment()
            else -> LiveFragment()
        }
    }

    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }

}
