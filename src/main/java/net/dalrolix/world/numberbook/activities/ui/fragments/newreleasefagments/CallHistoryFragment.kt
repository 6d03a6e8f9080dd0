/*
 * Shows the stored call history in a RecyclerView, newest first, and lets the user clear it
 * through a confirmation dialog opened from a floating button. onCreateView creates the
 * DatabaseHandler, fills the list and hides the button when there is nothing to delete. onResume
 * reads the database again and rebuilds the adapter each time the fragment returns to the
 * foreground. The dialog, onResume and the list share the db, adapter and RecyclerView fields, so
 * onCreateView must run before either of them dereferences those fields.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments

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
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.dalrolix.world.numberbook.activities.ui.adapters.CallHistoryAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.CallHistoryModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

class CallHistoryFragment : Fragment() {
    var db: DatabaseHandler? = null
    var callHistoryAdapter: CallHistoryAdapter? = null
    private var rvCallHistory: RecyclerView? = null
    var deleteFB: FloatingActionButton? = null
    /**
     * Hides the button while the dialog is open. Cancelling restores it, but confirming leaves it
     * hidden because the list is then empty.
     */
    private fun deleteAllLog() {
        deleteFB!!.hide()
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.snackbar_custom_layout)
        val btnOk = dialog.findViewById<Button>(R.id.btn_ok)
        // Cancel path: the button comes back and nothing is deleted.
        dialog.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            deleteFB!!.show()
            dialog.dismiss()
        }
        // btnOk is bound to btn_ok and confirms the delete. It swaps in an empty adapter instead
        // of querying the database again.
        btnOk.setOnClickListener {
            dialog.dismiss()
            db!!.deleteAllCallLog()
            callHistoryAdapter = CallHistoryAdapter(context!!, ArrayList<CallHistoryModel>())
            rvCallHistory?.adapter = callHistoryAdapter
            rvCallHistory!!.invalidate()
        }
        // Back press or tapping outside now cancels the dialog, which fires the cancel listener
        // below instead of the OK handler.
        dialog.setCancelable(true)
        dialog.setOnCancelListener { deleteFB!!.show() }
        dialog.show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // initiate language
        App.getApp().initAppLanguage(activity!!)
        val view = inflater.inflate(R.layout.fragment_call_history, container, false)
        rvCallHistory = view.findViewById(R.id.call_history_rv)
        db = DatabaseHandler(activity!!)
        val allCallHistory = db!!.getallCallHistory()
        deleteFB = view.findViewById(R.id.fab)
        // With zero stored entries the delete button starts hidden; onResume does not show it
        // again later.
        if (allCallHistory.isEmpty()) {
            deleteFB!!.hide()
        }
        // Tapping the button only opens the confirmation dialog; the delete runs from the dialog's
        // OK button.
        deleteFB!!.setOnClickListener { deleteAllLog() }
        if (rvCallHistory != null) {
            rvCallHistory!!.layoutManager = LinearLayoutManager(context)
        }
        // newest entries first
        callHistoryAdapter = CallHistoryAdapter(context!!, ArrayList(allCallHistory.reversed()))
        rvCallHistory?.adapter = callHistoryAdapter

        // Kept in a field so initAddView can add the banner to this container.
        layout = view.findViewById(R.id.admob_banner_container)
        val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.recentUpgradedPackage)
        val currentPackage = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.PACKAGE_ID)
        if (currentPackage == "1") {
            recentUpgradedPackage == ""
        }
        return view
    }

    private var adView // admob banner
            : AdView? = null

    var layout: LinearLayout? = null
    private fun initAddView() {
        adView = AdView(activity!!)
        // The container is made visible only once an ad has actually loaded.
        adView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                layout!!.visibility = View.VISIBLE
            }
        }
        adView!!.adUnitId = Constants.googleBanner
        layout!!.addView(adView)

        val adRequest = AdRequest.Builder().build()

        // An exception thrown by loadAd is printed and swallowed, so the container keeps its
        // current visibility.
        try {
            adView!!.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    var nativeAdLayout: NativeAdView? = null

    override fun onResume() {
        super.onResume()
        // Re-queries the database so the list shows the current rows on every resume. Because
        // onResume also follows onCreateView, the list is built twice on first display. Only the
        // list is rebuilt here; the delete button's visibility is left as it was.
        val allCallHistory = db!!.getallCallHistory()
        rvCallHistory?.layoutManager = LinearLayoutManager(context)
        callHistoryAdapter = CallHistoryAdapter(context!!, ArrayList(allCallHistory.reversed()))
        rvCallHistory?.adapter = callHistoryAdapter
        rvCallHistory!!.invalidate()
    }

    override fun onStop() {
        super.onStop()
    }
}
