/*
 * Lists the searches stored by DatabaseHandler, newest first, and lets the user delete them all.
 * onCreateView builds the list and a floating delete button, which is hidden when there is nothing
 * to delete. onResume reads the database again and installs a fresh SearchHistoryAdapter, so
 * searches added or removed while the fragment was paused show up. Tapping the button opens a
 * confirmation dialog. OK wipes the log and installs an empty adapter, while Cancel, back or an
 * outside tap brings the button back.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import net.dalrolix.world.numberbook.activities.ui.adapters.SearchHistoryAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

class ProfileSearchedFragments : Fragment() {

    private var rvSearched: RecyclerView? = null
    var searchedAdapter: SearchHistoryAdapter? = null
    /**
     * Set in onCreateView and then used by onResume and the OK handler, which both rely on it
     * through db!!.
     */
    var db: DatabaseHandler? = null
    var deleteFB: FloatingActionButton? = null
    private var adView: AdView? = null
    var layout: LinearLayout? = null
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(
                R.layout.normal_profile_first_layout, container, false)

        rvSearched = rootView.findViewById(R.id.searched_rv)

        db = DatabaseHandler(activity!!)
        val contacts = db!!.getallContactsSearched()

        deleteFB = rootView.findViewById(R.id.fab)
        if (contacts.isEmpty()) {
            // INVISIBLE keeps the button's space in the layout. Only the delete dialog shows the
            // button again; onResume never does.
            deleteFB!!.visibility = View.INVISIBLE
        }

        deleteFB!!.setOnClickListener {
            deleteAllLog()
        }

        rvSearched?.layoutManager = LinearLayoutManager(context)
        // Newest searches first
        searchedAdapter = SearchHistoryAdapter(context!!, ArrayList(contacts!!.reversed()))
        rvSearched?.adapter = searchedAdapter


        return rootView
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val recentUpgradedPackage: String? = MyPreferenceManager
                .getFromSharedPreferences(activity!!, Constants.recentUpgradedPackage)
        val packageId: String? = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.PACKAGE_ID)

        if (packageId == "1") {
            if (recentUpgradedPackage == "") {
            }
        }
    }
    override fun onStop() {
        super.onStop()

    }

    private fun deleteAllLog() {
        // The button is hidden while the dialog is up. Cancel, back and an outside tap show it
        // again, but OK leaves it hidden because the list is then empty.
        deleteFB!!.visibility = View.INVISIBLE
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.snackbar_custom_layout)
        val btnOk: Button = dialog.findViewById(R.id.btn_ok)
        val btnCancel: Button = dialog.findViewById(R.id.btn_cancel)

        btnCancel.setOnClickListener {
            deleteFB!!.visibility = View.VISIBLE
            dialog.dismiss()
        }
        btnOk.setOnClickListener {
            dialog.dismiss()
            // The rows are deleted before the adapter is swapped, so a later onResume reads the
            // same empty table.
            db!!.deleteAllSearchLog()
            // A new adapter over an empty list clears the screen without reading the database
            // again.
            searchedAdapter = SearchHistoryAdapter(context!!, ArrayList())
            rvSearched?.adapter = searchedAdapter
            rvSearched!!.invalidate()
        }
        // This call replaces the earlier setCancelable(false), so the dialog can still be
        // dismissed with back or an outside tap, which shows the button again as Cancel does.
        dialog.setCancelable(true)
        dialog.setOnCancelListener { deleteFB!!.visibility = View.VISIBLE }
        dialog.show()


    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after the first onCreateView, so on first display the table is
        // read twice.
        val contacts = db!!.getallContactsSearched()
        rvSearched?.layoutManager = LinearLayoutManager(context)
        // The stored order is reversed into a new list; for stored searches A, B, C the rows
        // appear as C, B, A.
        searchedAdapter = SearchHistoryAdapter(context!!, ArrayList(contacts!!.reversed()))
        rvSearched?.adapter = searchedAdapter
        rvSearched!!.invalidate()
    }

    /**
     * Builds a smart-banner AdView inside rel_layout_result_add. It needs the fragment's view to
     * exist, because both findViewById results are forced with !!.
     */
    private fun initAddView() {
        adView = AdView(activity)
        adView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // The container is made visible only after an ad loads, so it stays hidden if no
                // ad ever arrives.
                view?.findViewById<LinearLayout>(R.id.rel_layout_result_add)!!.visibility =
                        View.VISIBLE
            }
        }
        adView!!.adUnitId = Constants.googleBanner

        adView!!.adSize = AdSize.SMART_BANNER
        view?.findViewById<LinearLayout>(R.id.rel_layout_result_add)!!.addView(adView)
        // The listed devices are registered as test devices for this request, so they receive test
        // ads.
        val adRequest = AdRequest.Builder()
                .addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
                .addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5")
                .addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
                .addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13")
                .addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
                .addTestDevice("30E726BB88FF897DD457F271B7C61A70")
                .addTestDevice("88A592334698054109F4815805551353")
                .addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5")
                .addTestDevice("6837D218F85CDF72E09C9A73FEF83C70")
                .build()

        // An exception thrown by loadAd is only printed, and the ad container then stays hidden.
        try {
            adView!!.loadAd(adRequest)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }
}
