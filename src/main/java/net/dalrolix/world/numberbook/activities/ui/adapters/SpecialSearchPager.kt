/*
 * Backs a two-tab pager where position 0 shows a SearchByNumber fragment and position 1 a
 * SearchByName fragment, titled by the two constructor strings.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.dalrolix.world.numberbook.activities.ui.fragments.SearchByName
import net.dalrolix.world.numberbook.activities.ui.fragments.SearchByNumber

class SpecialSearchPager(fm: FragmentManager, private var searchByNumber: String, private var searchByName: String) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> SearchByNumber()
            1 -> SearchByName()
            else -> throw IllegalStateException("no page $position")
        }


    }

    /**
     * Titles use the same 0/1 order as getItem; other positions give null.
     */
    override fun getPageTitle(position: Int): CharSequence?= when(position){

        0->searchByNumber
        1 -> searchByName
        else -> null
    }
    /**
     * Must match the cases handled in getItem and getPageTitle.
     */
    override fun getCount(): Int {
        return 2
    }
}
