/*
 * Shows the saved posts stored in the local database as a vertical list. onViewCreated loads every
 * saved post through DatabaseHandler into savedArrayList, then initRV gives the rv_saved
 * RecyclerView a LinearLayoutManager and a SavedAdapter over that list. initRV must run after the
 * load because it force-unwraps savedArrayList.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters.SavedAdapter
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.SavedPostsModel
import net.cydelia.dalilk.R

class SavedFragment : Fragment() {
    var savedArrayList: ArrayList<SavedPostsModel>? = null
    var databaseHandler: DatabaseHandler? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_saved, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity!! throws if the fragment is not attached to an activity at this point.
        databaseHandler = DatabaseHandler(activity!!)
        savedArrayList = databaseHandler!!.getallSavedPosts()
        initRV()
    }

    /**
     * Runs from onViewCreated, so requireView() returns the inflated fragment_saved layout that
     * holds rv_saved.
     */
    private fun initRV() {
        requireView().findViewById<RecyclerView>(R.id.rv_saved).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_saved).adapter =
            SavedAdapter(activity!!, savedArrayList!!)
    }

}
