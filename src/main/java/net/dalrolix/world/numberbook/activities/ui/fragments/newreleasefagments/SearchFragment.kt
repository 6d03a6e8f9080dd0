/*
 * Runs a two-tab search screen that shows a search-by-number or search-by-name fragment inside a
 * frame. When the view is created, it reads the last saved search mode from shared preferences and
 * opens the matching tab. Clicks send control to setupByNumber or setupByName. Each of these
 * restyles both buttons and indicators and then replaces the frame's content. The enabled flag on
 * each button records which tab is active. When the fragment is destroyed, the stored search keys
 * are reset to empty strings.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import net.dalrolix.world.numberbook.activities.ui.adapters.SpecialSearchPager
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.fragments.SearchByName
import net.dalrolix.world.numberbook.activities.ui.fragments.SearchByNumber
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

class SearchFragment : Fragment(), View.OnClickListener {

    var btnSearchByNumber: Button? = null
    var btnSearchByName: Button? = null
    var numIndicator: View? = null
    var nameIndicator: View? = null

    private val viewPagerAdapter: SpecialSearchPager? = null
    /**
     * Holds the fragment and transaction from the latest tab switch; each switch overwrites both.
     */
    var newFragment: Fragment? = null
    var transaction: FragmentTransaction? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_search, container, false)

        btnSearchByName = view.findViewById<Button>(R.id.search_by_name)
        btnSearchByNumber = view.findViewById<Button>(R.id.search_by_number)
        numIndicator = view.findViewById<View>(R.id.indicator_num)
        nameIndicator = view.findViewById<View>(R.id.indicator_name)
        // The activity!! call throws if the fragment is not attached.
        val currentSearched = MyPreferenceManager.getFromSharedPreferences(
            activity!!,
            Constants.latestSearch
        )
        // An empty value, which onDestroy writes, or the by-number constant opens the number tab;
        // any other value opens the name tab.
        if (currentSearched == "" || currentSearched == Constants.byNum)
            setupByNumber()
        else
            setupByName()

        btnSearchByNumber!!.setOnClickListener(this)
        btnSearchByName!!.setOnClickListener(this)

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Views are matched by identity against the two buttons; clicks on any other view do nothing.
     */
    override fun onClick(v: View?) {
        if (v == btnSearchByNumber) {
            setupByNumber()

        } else if (v == btnSearchByName) {
            setupByName()

        }
    }

    fun setupByNumber() {

        // This restyling runs even when the guard below returns, so a repeated call still
        // reapplies the active colours.
        btnSearchByName!!.isEnabled = true
        nameIndicator!!.visibility = View.INVISIBLE
        btnSearchByNumber!!.setTextColor(Color.parseColor("#38ccc0"))
        btnSearchByName!!.setTextColor(Color.parseColor("#000000"))

        // A disabled number button means this tab is already shown. Example: the first tap
        // disables the button and swaps the fragment, and a second tap stops here, so no duplicate
        // transaction is committed.
        if (!btnSearchByNumber!!.isEnabled) return

        btnSearchByName!!.setTextColor(Color.parseColor("#000000"))
        btnSearchByNumber!!.setTextColor(Color.parseColor("#38ccc0"))
        numIndicator!!.visibility = View.VISIBLE
        btnSearchByNumber!!.isEnabled = false

        newFragment = SearchByNumber()

        // Each switch is added to the back stack, so every tab change creates its own entry.
        transaction = fragmentManager!!.beginTransaction()
        transaction!!.replace(
            R.id.main_frame_layout_search, newFragment!!
        )
        transaction!!.addToBackStack(null)
        // Any exception from commit is caught, and the switch is dropped while the buttons keep
        // their new styling.
        try {
            transaction!!.commit()
        } catch (e: Exception) {

        }


    }

    /**
     * Mirrors setupByNumber, with the roles of the two buttons and indicators swapped.
     */
    fun setupByName() {

        btnSearchByNumber!!.isEnabled = true
        numIndicator!!.visibility = View.INVISIBLE
        btnSearchByNumber!!.setTextColor(Color.parseColor("#000000"))
        btnSearchByName!!.setTextColor(Color.parseColor("#38ccc0"))


        if (!btnSearchByName!!.isEnabled) return

        btnSearchByName!!.setTextColor(Color.parseColor("#38ccc0"))
        nameIndicator!!.visibility = View.VISIBLE
        // The active tab's button is disabled, so a repeat call returns at the guard above. The
        // other tab's setup enables it again.
        btnSearchByName!!.isEnabled = false

        newFragment = SearchByName()
        transaction = fragmentManager!!.beginTransaction()
        transaction!!.replace(
            R.id.main_frame_layout_search, newFragment!!
        )
        transaction!!.addToBackStack(null)
        try {
            transaction!!.commit()
        } catch (e: Exception) {

        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing latestSearch here means the next onCreateView opens the number tab.
        MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.latestSearch, "")
        MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.lastNameByName, "")
        MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.latestCodeByName, "")
        MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.latestCode, "")
        MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.lastName, "")
        MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.LAST_SEARCHED, "")


    }


}
