package net.dalrolix.world.numberbook.activities.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.dalrolix.world.numberbook.activities.ui.fragments.ProfileSearchedFragments
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.CallHistoryFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.ContactsFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.SearchFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.SettingsFragment

/**
 * MainScreen's five pages, in the order of its tab icons: call log, contacts, search, search
 * history, settings. The tabs carry icons only, so there are no page titles.
 */
class SpecialProfileViewPager(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> CallHistoryFragment()
            1 -> ContactsFragment()
            2 -> SearchFragment()
            3 -> ProfileSearchedFragments()
            else -> SettingsFragment()
        }
    }

    override fun getCount(): Int {
        return 5
    }
}
