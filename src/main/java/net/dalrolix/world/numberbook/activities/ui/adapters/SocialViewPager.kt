package net.dalrolix.world.numberbook.activities.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment.PostsFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment.ProfileFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment.SavedFragment

/**
 * Pages of SocialMainScreen, in the order of its three tab icons: 0 is the posts feed, 1 is the
 * user's own posts, 2 is the saved posts. The tabs show icons only, so there are no page titles.
 */
class SocialViewPager(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> PostsFragment()
            1 -> ProfileFragment()
            else -> SavedFragment()
        }
    }

    override fun getCount(): Int {
        return 3
    }
}
