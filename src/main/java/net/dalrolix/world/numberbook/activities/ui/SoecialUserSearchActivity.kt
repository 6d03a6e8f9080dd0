/*
 * Hosts the search screen, which has a two-tab pager for search by number and by name and a
 * toolbar with a navigation drawer of five entries. onCreate builds the pager and tabs, then fills
 * the drawer from the title and icon arrays and the stored points value, and ties the drawer
 * toggle to the toolbar. On Android M and later it then opens the overlay-permission settings if
 * overlays are not allowed. If the stored invalidPack flag is "true", it sets "logged" to "false",
 * clears the flag and replaces this screen with LoginActivity. Back goes to the home screen and
 * does not close the activity.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout

import net.dalrolix.world.numberbook.activities.ui.adapters.NavigationDrawerAdapter
import net.dalrolix.world.numberbook.activities.ui.adapters.SpecialSearchPager
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

class SoecialUserSearchActivity : BaseActivity() {
    var drawer: DrawerLayout? = null
    var toolbar: Toolbar? = null
    /**
     * Read once in onCreate and passed to the drawer adapter. onResume does not read it again, so
     * a later change shows only after the activity is recreated.
     */
    var points = ""
    private lateinit var viewPagerAdapter: SpecialSearchPager
    /**
     * Opens the system page for the draw-over-other-apps permission, and the package: URI limits
     * it to this app.
     */
    private fun goToSettings() {
        val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        myIntent.data = Uri.parse("package:$packageName")
        startActivity(myIntent)
    }

    private fun initAddView() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000002"
        val adContainer = findViewById<LinearLayout>(R.id.rel_layout_result_add)
        adContainer.visibility = View.VISIBLE
        adContainer.addView(adView)
        val adRequest = AdRequest.Builder().build()
        try {
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the home screen without calling super, so back never finishes this activity and it
     * stays in its task behind home. The isFinishing check skips the launch while the activity is
     * already closing.
     */
    public override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        if (!isFinishing) startActivity(startMain)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        setContentView(R.layout.activity_soecial_user_search)
        points = MyPreferenceManager.getFromSharedPreferences(context, Constants.points)
        val fragmentManager: FragmentManager = supportFragmentManager
        // The two strings become the tab titles, in the order number first, then name.
        viewPagerAdapter =
            SpecialSearchPager(fragmentManager, getString(R.string.search_by_number), getString(R.string.search_by_name))
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = viewPagerAdapter
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // The adapter is set first, so setupWithViewPager can create the tabs from its page
        // titles.
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        setTitle(R.string.search_title)
        /************* Setup Navigation Drawer */
        val titles =
            arrayOf(getString(R.string.upgrade), getString(R.string.profile), getString(R.string.settings), getString(R.string.shareApp), getString(R.string.contact_support))
        // The five icons follow the five titles above in the same order, so edits to the menu
        // should change both arrays together.
        val icons = arrayOf(
            R.drawable.ic_star_shape_rounded,
            R.drawable.ic_avatar,
            R.drawable.ic_setting_ico___slide_menu,
            R.drawable.ic_share_ico___slide_menu,
            R.drawable.ic_customer
        )
        val mRecyclerView: RecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        val mAdapter: RecyclerView.Adapter<*> =
            NavigationDrawerAdapter(context, titles, icons, points)
        mRecyclerView.adapter = mAdapter
        drawer = findViewById<DrawerLayout>(R.id.DrawerLayout)
        val mDrawerToggle: ActionBarDrawerToggle =
            object : ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                }
            }
        drawer!!.addDrawerListener(mDrawerToggle) //Setting the actionbarToggle to drawer layout
        mDrawerToggle.isDrawerIndicatorEnabled = true
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_ico)
        mDrawerToggle.syncState() //calling sync state is necessay or else your hamburger icon wont show up
        // Settings.canDrawOverlays exists only from API 23. Below that the overlay permission is
        // granted at install, so no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                // ask for setting
                goToSettings()
            }
        }
        // A "true" invalidPack logs the user out, and the flag is reset to "false" so the redirect
        // happens only once per flag.
        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.invalidPack) == "true") {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putString("logged", "false").apply()
            MyPreferenceManager.saveToSharedPreferences(context, Constants.invalidPack, "false")
            val openLoginActivity = Intent(context, LoginActivity::class.java)
            finish()
            startActivity(openLoginActivity)
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes an open drawer when the screen leaves the foreground, so it shows closed when the
        // user comes back.
        if (drawer!!.isDrawerOpen(GravityCompat.START)) {
            drawer!!.closeDrawer(GravityCompat.START)
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
