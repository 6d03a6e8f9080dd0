/*
 * Shows every record returned by DatabaseHandler.getall() as a vertical list through a
 * BlockedAdapter. The list is read only when the view is built, so the screen picks up database
 * changes only after onCreateView runs again; onResume only logs.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.dalrolix.world.numberbook.activities.ui.adapters.BlockedAdapter
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.cydelia.dalilk.R

class ProfileBlockedFragments : Fragment() {

    var rvBlocked: RecyclerView? = null
    var blockedAdapter: BlockedAdapter? = null
    var db: DatabaseHandler? = null
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(
                R.layout.normal_profile_second_layout, container, false)

        rvBlocked = rootView?.findViewById(R.id.blocked_rv)

        // DatabaseHandler is built from the host activity, so this only works while the fragment
        // is attached; activity!! throws if it is not.
        db = DatabaseHandler(activity!!)
        val contacts: ArrayList<UserModel>? = db!!.getall()

        Log.e("hello , ", "i came here again")

        rvBlocked?.layoutManager = LinearLayoutManager(context)
        // An empty result gives an empty list, but a null result from getall makes contacts!!
        // throw.
        blockedAdapter = BlockedAdapter(context!!, contacts!!)
        rvBlocked?.adapter = blockedAdapter
        rvBlocked!!.invalidate()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        Log.e("hello , ", "i came in onResume")
    }

    override fun onStop() {
        super.onStop()

    }


}
