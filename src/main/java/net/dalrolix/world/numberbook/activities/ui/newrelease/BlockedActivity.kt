/*
 * Shows the blocked entries stored in the local database as a vertical list, and adds a banner ad
 * under it for some users. onCreate reads every entry through DatabaseHandler and hands the list
 * to BlockedAdapter. It then reads two preference values to decide whether initAddView builds,
 * attaches and loads the banner. onDestroy releases the banner if one was made.
 */
package net.dalrolix.world.numberbook.activities.ui.newrelease

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import net.dalrolix.world.numberbook.activities.ui.BaseActivity
import net.dalrolix.world.numberbook.activities.ui.adapters.BlockedAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

class BlockedActivity : BaseActivity() {
    /**
     * Created in onCreate from this activity's context and used only there to read the entries.
     */
    var db: DatabaseHandler? = null
    var blockedAdapter: BlockedAdapter? = null
    var rvBlocked: RecyclerView? = null

    private var adView: AdView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked)
        rvBlocked = findViewById(R.id.blocked_rv)
        db = DatabaseHandler(this)

        // The list from getall is forced non-null below, so a null result throws before the
        // adapter is set.
        val blocked = db!!.getall()
        Log.e("hello , ", "i came here again")
        rvBlocked?.layoutManager = LinearLayoutManager(this)
        blockedAdapter = BlockedAdapter(this, blocked!!)
        rvBlocked?.adapter = blockedAdapter
        rvBlocked!!.invalidate()

        val recentUpgradedPackage: String = MyPreferenceManager.getFromSharedPreferences(
                this,
                Constants.recentUpgradedPackage
        )

        val packageId: String = MyPreferenceManager.getFromSharedPreferences(
                this,
                Constants.PACKAGE_ID
        )

        // The banner is only set up when PACKAGE_ID is "1" and recentUpgradedPackage is empty; any
        // other combination leaves adView null.
        if (packageId == "1" && recentUpgradedPackage == "") {
            initAddView()
        }
    }

    private fun initAddView() {
        adView = AdView(this)
        // The listener gets the same container the banner is placed in.
        adView!!.adListener = AddViewAdListener(findViewById<LinearLayout>(R.id.rel_layout_result_add))
        adView!!.adUnitId = Constants.googleBanner
        adView!!.adSize = AdSize.SMART_BANNER
        // The banner is attached to its container before the request is built and loaded.
        findViewById<LinearLayout>(R.id.rel_layout_result_add).addView(adView)
        // The request marks each listed device id as a test device; no other targeting is set.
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
        // An exception from loadAd is only printed, so the list stays on screen without a banner.
        try {
            adView!!.loadAd(adRequest)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onDestroy() {
        // The safe call keeps this a no-op when no banner was created, and the banner is destroyed
        // before the activity's own teardown.
        adView?.destroy()
        super.onDestroy()
    }
}
