package com.zenmelia.footybuzz.Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zenmelia.footybuzz.Fragments.LiveFragment
import com.zenmelia.footybuzz.Fragments.NewsFragment

class ViewPagerAdapter(fm: FragmentManager, val inReview: Boolean) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> LiveFragment()
            1 -> NewsFragment()
            else -> LiveFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }

}
