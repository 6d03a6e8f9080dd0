/*
 * Hosts a three-tab social screen whose pager is rebuilt from scratch on every resume, on
 * pull-to-refresh and on one back-press path. Before any tabs show, onCreate checks the launch
 * extras and may hand off at once: a "link" extra opens that address in an outside viewer, and a
 * "postId" extra forwards to SinglePostActivity. In both cases this screen finishes. Back presses
 * go to MainScreen through the shared flags in Constants rather than closing this activity. A
 * banner loader fills an AdView into the layout's ad container.
 */
package net.dalrolix.world.numberbook.activities.ui.newrelease.social

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_social_main_screen.*

import net.dalrolix.world.numberbook.activities.ui.adapters.SocialViewPager
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.cydelia.dalilk.R

class SocialMainScreen : AppCompatActivity() {

    /**
     * Stays null until initAddView creates it.
     */
    private var adView: AdView? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so any locale change it makes is in place when the layout is
        // inflated.
        App.app.initAppLanguage(this)
        setContentView(R.layout.activity_social_main_screen)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        // A swipe rebuilds tabs and adapter; initTabs ends by clearing the refresh spinner.
        swipe_to_refresh.setOnRefreshListener { initTabs() }
        checkIntent()
    }

    /**
     * Inside the branches a local val named intent hides the activity's own intent, so the launch
     * extras are read through getIntent() and senderIntentData instead.
     */
    private fun checkIntent() {
        val senderIntentData = this.intent
        if (senderIntentData != null) {
            // Uses else-if, so when both "link" and "postId" are present only the link is
            // followed; with neither, the screen simply stays.
            if (intent.getExtras() != null && intent.getExtras()!!.containsKey("link")) {
                finish()
                Log.e("intenttttMain", getIntent().getExtras()!!.get("link").toString())
                val intent = Intent(Intent.ACTION_VIEW)
                // get() plus toString() turns any stored value type into text before parsing it as
                // a Uri.
                val url = getIntent().getExtras()!!.get("link").toString()
                intent.setData(Uri.parse(url))
                startActivity(intent)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                Log.e("intenttttMain", "cant start")
            } else if (intent.getExtras() != null && intent.getExtras()!!.containsKey("postId")) {
                Log.e("from post", "  post id " + intent.getExtras()!!.getString("postId"))
                val intent = Intent(this@SocialMainScreen, SinglePostActivity::class.java)
                // Forwarded under the key "post_id", with a fixed placeholder as the name.
                intent.putExtra("post_id", senderIntentData.getExtras()!!.getString("postId"))
                intent.putExtra("name", "user name")
                startActivity(intent)
                finish()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the pager each time the activity returns to the front, for example after
        // SinglePostActivity closes.
        initTabs()


    }

    private fun initTabs() {

        // Clears old tabs first so repeated calls keep exactly three tabs, in the order main,
        // profile, saved.
        tab_layout.removeAllTabs()
        tab_layout.addTab(tab_layout.newTab().setIcon(R.drawable.ic_iconfinder_icons_main_1564511))
        tab_layout.addTab(tab_layout.newTab().setIcon(R.drawable.ic_iconfinder_profile))
        tab_layout.addTab(tab_layout.newTab().setIcon(R.drawable.ic_saved))


        // A fresh adapter on the activity's fragment manager replaces any previous one.
        val socialPager: PagerAdapter = SocialViewPager(supportFragmentManager)
        viewPager.setAdapter(socialPager)

        // These two listeners link both ways: swiping a page selects its tab, and tapping a tab
        // moves the pager.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
        tab_layout.setOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))

        swipe_to_refresh.setRefreshing(false)
    }

    /**
     * super.onBackPressed is never called. Both branches start MainScreen and set showBack; the
     * second also resets isFirstSearch to true and rebuilds the tabs.
     */
    override fun onBackPressed() {
        if (Constants.isFirstSearch) {
            val mainActivity = Intent(this@SocialMainScreen, MainScreen::class.java)
            startActivity(mainActivity)
            Constants.showBack = true
        } else {
            Constants.isFirstSearch = true
            val mainActivity = Intent(this@SocialMainScreen, MainScreen::class.java)
            startActivity(mainActivity)
            Constants.showBack = true
            initTabs()
        }
    }

    private fun initAddView() {
        adView = AdView(this)
        adView!!.setAdUnitId(Constants.googleBanner)
        adView!!.setAdSize(AdSize.SMART_BANNER)

        val container = findViewById<LinearLayout>(R.id.rel_layout_result_add)

        container.setVisibility(View.VISIBLE)
        container.addView(
            adView
        )

        // The listed device ids receive test ads instead of live ones.
        val adRequest = AdRequest.Builder() // Add a test device to show Test Ads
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
        // Any exception thrown by loadAd is printed instead of reaching the caller.
        try {
            adView!!.loadAd(adRequest)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
