/*
 * Builds the app's main screen: five icon tabs tied to a ViewPager with the third tab selected at
 * start, a toolbar with a navigation drawer of seven entries, and an interstitial ad. On creation
 * it asks for call-log and overlay permissions and starts a background version check. On the first
 * run it also offers the auto-start prompt and schedules a periodic worker. The version check
 * either shows an update dialog or goes straight to the phone-state permission request, and
 * declining the update leads to the same request. Saved search values in shared preferences are
 * cleared both when back is pressed and when the activity is destroyed.
 */
package net.dalrolix.world.numberbook.activities.ui.newrelease

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.judemanutd.autostarter.AutoStartPermissionHelper
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main_screen.*
import net.dalrolix.world.numberbook.activities.ui.BaseActivity
import net.dalrolix.world.numberbook.activities.ui.adapters.NavigationDrawerAdapter
import net.dalrolix.world.numberbook.activities.ui.adapters.SpecialProfileViewPager
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SocialMainScreen
import net.dalrolix.world.numberbook.activities.ui.services.ServiceWorker
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.PreferenceHelper
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.cydelia.dalilk.R
import org.jsoup.Jsoup

class MainScreen : BaseActivity() {

    /**
     * setupPopup replaces this on each call. onResume dereferences it with !!, so the setupPopup
     * call in onCreate must come before the first onResume.
     */
    var mInterstitialAd: InterstitialAd? = null
    var drawer:DrawerLayout?=null
    /**
     * These permissions are requested together under request code 100, from both the
     * matching-version branch of the version check and the update dialog's Cancel button.
     */
    var phoneStatePermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_PHONE_STATE
    )
    var toolbar: Toolbar?=null
    /**
     * Holds the balance string from shared preferences. It is handed to the drawer adapter at
     * creation and read again each time the drawer opens, so the header can pick up changes made
     * while the activity lives.
     */
    var points = ""

    /**
     * Both lateinit fields are assigned near the top of onCreate; reading either before that
     * throws.
     */
    lateinit var mWorkManager: WorkManager
    lateinit var preferenceHelper: PreferenceHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.getApp().initAppLanguage(this)
        setContentView(R.layout.activity_main_screen)
        mWorkManager = WorkManager.getInstance()
        preferenceHelper = PreferenceHelper(this)
        Log.e("userid ", MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId))
        // The tab order here must match the page order of SpecialProfileViewPager, because the
        // listeners below sync tabs and pages by index.
        tab_layout.addTab(tab_layout.newTab().setIcon(R.mipmap.phone_call_4))
        tab_layout.addTab(tab_layout.newTab().setIcon(R.mipmap.contacts))
        tab_layout.addTab(tab_layout.newTab().setIcon(R.mipmap.seatch))
        tab_layout.addTab(tab_layout.newTab().setIcon(R.mipmap.history))
        tab_layout.addTab(tab_layout.newTab().setIcon(R.mipmap.settings_6))

        setupPopup()
        val specialProfileViewPager = SpecialProfileViewPager(supportFragmentManager)

        // A limit of 5 keeps up to five pages on each side alive, so none of the five pages is
        // torn down when switching tabs.
        viewPager.offscreenPageLimit = 5
        viewPager.adapter = specialProfileViewPager
        viewPager.adapter = specialProfileViewPager

        // These two listeners keep pager and tabs in step both ways: swiping selects the tab at
        // the same index, and tapping a tab moves the pager there.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
        tab_layout.setOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
        // Index 2 is the third tab, the one added with R.mipmap.seatch. The !! throws if fewer
        // than three tabs exist.
        val tab= tab_layout.getTabAt(2)
        tab!!.select()

        requestCallLogPermission()


        // Clears the last search each time the activity is created.
        MyPreferenceManager.saveToSharedPreferences(this, Constants.LAST_SEARCHED, "")

        points = MyPreferenceManager.getFromSharedPreferences(this, Constants.points)

        toolbar=findViewById(R.id.myToolBar)

        val toolBarTitle=toolbar!!.findViewById<TextView>(R.id.toolbar_title)

        setSupportActionBar(toolbar)
        // Blanks the activity title so only the custom toolbar_title text shows.
        title=""
        toolBarTitle.text=getString(R.string.home)

        // The titles and icons arrays are written in matching order, so position 1 is the social
        // title with ic_share_social. Keep both the same length and order when adding an entry.
        val titles = arrayOf(
            getString(R.string.profile),
            getString(R.string.social),
            getString(R.string.upgrade),
            getString(R.string.shareApp),
            getString(R.string.rating),
            getString(R.string.blocked_numbers),
            getString(R.string.support)
        )
        val icons = arrayOf(
            R.drawable.new_nav_ic_profile,
            R.drawable.ic_share_social,
            R.drawable.new_nav_ic_refresh,
            R.drawable.new_nav_ic_share,
            R.drawable.new_nav_ic_rating,
            R.drawable.new_nav_ic_block,
            R.drawable.new_nav_ic_support_2
        )

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = NavigationDrawerAdapter(this, titles, icons, points)


        drawer = findViewById(R.id.DrawerLayout)
        // The toggle ties the drawer to the toolbar's navigation button. Its override rereads the
        // balance each time the drawer finishes opening.
        val toggle: ActionBarDrawerToggle =
            object : ActionBarDrawerToggle(
                this@MainScreen,
                drawer,
                toolbar,
                R.string.openDrawer,
                R.string.closeDrawer
            ) {
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    points = MyPreferenceManager.getFromSharedPreferences(this@MainScreen, Constants.points)
                    super.onDrawerOpened(drawerView)
                    points = MyPreferenceManager.getFromSharedPreferences(this@MainScreen, Constants.points)
                    // refresh the balance shown in the drawer header
                    val pointsCount = drawerView.rootView.findViewById<TextView>(R.id.points_count)
                    // An empty saved balance keeps the text already shown. Otherwise a saved "40"
                    // shows the your_balance_is string followed by " 40".
                    pointsCount.text = if (points == "") pointsCount.text.toString()
                    else getString(R.string.your_balance_is) + " " + points
                }
            }
        drawer!!.addDrawerListener(toggle)
        // syncState runs after the listener and indicator are set, so the icon matches the
        // drawer's current open or closed state.
        toggle.setHomeAsUpIndicator(R.mipmap.menu)
        toggle.isDrawerIndicatorEnabled = true
        toggle.syncState()

        // While the overlay permission is missing, every creation opens its settings screen.
        drawOverAppsPermission()

        // The store page fetch in doInBackground must stay off the main thread. Its results reach
        // the UI only through runOnUiThread.
        Thread {
            GetLatestVersion().execute()
        }.start()
        // The flag is saved before the prompt appears. So the prompt and the work scheduling
        // happen once while the flag stays stored, even if the user cancels.
        if (!preferenceHelper.getBoolean(Constants.AUTO_START_ASKED, false)) {
            preferenceHelper.setBoolean(Constants.AUTO_START_ASKED, true)
            askToAutoStart()
            // The work repeats every 59 minutes and may run anywhere in the last minute of each
            // period.
            val request =
                PeriodicWorkRequest.Builder(ServiceWorker::class.java,
                    59, TimeUnit.MINUTES,
                    1, TimeUnit.MINUTES)
                    .build()
            // With KEEP and a unique name, an already scheduled "service_wake" work stays as it is
            // instead of being replaced.
            mWorkManager.enqueueUniquePeriodicWork(
                "service_wake",
                ExistingPeriodicWorkPolicy.KEEP, request
            )
        }
    }

    /**
     * Allow opens the device's auto-start settings only when the helper reports them available.
     * Otherwise both buttons just close the dialog.
     */
    private fun askToAutoStart() {
        AlertDialog.Builder(this)
            .setPositiveButton(getString(R.string.allow)) { dialog, which ->
                dialog.dismiss()
                if (AutoStartPermissionHelper.getInstance()
                        .isAutoStartPermissionAvailable(this)
                ) {
                    AutoStartPermissionHelper.getInstance()
                        .getAutoStartPermission(this)
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setTitle(getString(R.string.auto_start))
            .setMessage(getString(R.string.auto_start_message))
            .show()

    }

    private fun requestCallLogPermission() {
        // Request code 120 tells this call-log request apart from the phone state request (100).
        if (!Utils.hasPermissions(this, *arrayOf(Manifest.permission.READ_CALL_LOG))) Utils.requestPermissions(
            this,
            120,
            *arrayOf(Manifest.permission.READ_CALL_LOG)
        )
    }

    /**
     * The back-return ad is handled once per setting of Constants.showBack. The flag and the
     * fromback preference are reset first, so later resumes skip this block.
     */
    override fun onResume() {
        super.onResume()
        if (Constants.showBack) {
            Log.e("ads", "i will show from back")
            Constants.showBack = false
            MyPreferenceManager.saveToSharedPreferences(this, Constants.fromback, "false")
            mInterstitialAd!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The ad shows only when no recently upgraded package is saved, PACKAGE_ID is
                    // "1", and the activity is not finishing.
                    if ((MyPreferenceManager.getFromSharedPreferences(
                            this@MainScreen,
                            Constants.recentUpgradedPackage
                        ) == "") && (MyPreferenceManager.getFromSharedPreferences(
                            this@MainScreen,
                            Constants.PACKAGE_ID
                        ) == "1") && !this@MainScreen.isFinishing
                    ) {
                        mInterstitialAd!!.show()
                        // Replaces mInterstitialAd with a newly loading ad, so a later return from
                        // background has a fresh one.
                        setupPopup()
                    }
                }
            }
            // An ad that finished loading before this return reports no load again.
            if (mInterstitialAd!!.isLoaded) mInterstitialAd!!.adListener.onAdLoaded()
        }
    }

    /**
     * Each call creates a new InterstitialAd and starts loading it. When an ad is shown on return
     * from background, onResume swaps the listener set here for its own.
     */
    fun setupPopup() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.adUnitId =
            Constants.googlePopup
        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
        mInterstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
            }
        }
    }

    private fun drawOverAppsPermission() {
        // The overlay permission check exists only from API 23 (M); on older versions nothing is
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) goToSettings()
    }

    private fun goToSettings() {
        // The package: URI makes the settings screen open on this app's entry rather than the full
        // list.
        val myIntent =
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        startActivity(myIntent)
    }

    override fun onPause() {
        super.onPause()
        // Closing the drawer on pause means the screen comes back with it shut.
        if (drawer!!.isDrawerOpen(Gravity.START)) drawer!!.closeDrawer(Gravity.START)
    }

    /**
     * Back does not call super, so the activity is not finished. It clears five saved search keys
     * and sends the user to the home screen.
     */
    override fun onBackPressed() {
        MyPreferenceManager.saveToSharedPreferences(this, Constants.latestSearch, "")
        MyPreferenceManager.saveToSharedPreferences(this, Constants.lastNameByName, "")
        MyPreferenceManager.saveToSharedPreferences(this, Constants.latestCodeByName, "")
        MyPreferenceManager.saveToSharedPreferences(this, Constants.latestCode, "")
        MyPreferenceManager.saveToSharedPreferences(this, Constants.lastName, "")

        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        if (!isFinishing) startActivity(startMain)
    }

    override fun onDestroy() {
        // Clears the same five search keys as onBackPressed, before super.onDestroy runs.
        MyPreferenceManager.saveToSharedPreferences(this, Constants.latestSearch, "")
        MyPreferenceManager.saveToSharedPreferences(this, Constants.lastNameByName, "")
        MyPreferenceManager.saveToSharedPreferences(this, Constants.latestCodeByName, "")
        MyPreferenceManager.saveToSharedPreferences(this, Constants.latestCode, "")
        MyPreferenceManager.saveToSharedPreferences(this, Constants.lastName, "")
        super.onDestroy()
    }

    /**
     * Share now opens SocialMainScreen without dismissing the dialog, while Share later only
     * dismisses it. The later setCancelable(true) takes effect, so back also closes the dialog.
     */
    fun showDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_dalilk_busines_feature)
        dialog.setCancelable(true)
        val btnShareNow: Button = dialog.findViewById(R.id.btn_share_now)
        val btnShareLater: Button = dialog.findViewById(R.id.btn_share_later)
        btnShareLater.setOnClickListener { dialog.dismiss() }
        btnShareNow.setOnClickListener {
            startActivity(
                Intent(
                    this@MainScreen,
                    SocialMainScreen::class.java
                )
            )
        }
        dialog.show()
    }

    /**
     * Runs the version check in doInBackground. onPostExecute only logs the returned string.
     */
    private inner class GetLatestVersion : AsyncTask<String, String, String>() {

        internal var latestVersion: String = ""
        override fun onPreExecute() {
            super.onPreExecute()
        }

      /**
       * Any failure lands in the catch and shows neither the update dialog nor the permission
       * request. Failures include missing package info, a network error, or fewer than seven
       * elements with the class.
       */
      override fun doInBackground(vararg params: String): String {
            val pm = packageManager
            try {
                val packageInfo = pm.getPackageInfo(packageName, 0)
                Log.e("Versions", "currentVersion = " + packageInfo!!.versionName)
                // reads the published version from the Play Store page
                val doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageInfo.packageName)
                    .get()
                // Takes the text of the element at index 6, the seventh one, among those carrying
                // that class name.
                val value = doc.getElementsByClass("htlgb")[6].text()

                Log.e("Versions", "latestVersion = latest$value")

                // Any text other than the fixed string "2.1.148", even a differently formatted
                // one, counts as a different version and shows the update dialog.
                if ("2.1.148" != value) {
                    runOnUiThread {
                        showUpdateDialog()
                        Log.e("dialog", "show")
                        Log.e("equal", "not equal")
                    }
                } else {
                    runOnUiThread {
                        Log.e("equal", " equal")
                        // Phone state permissions are requested when any is missing or when the
                        // "up" preference is "true".
                        if (!Utils.hasPermissions(
                                this@MainScreen,
                                *phoneStatePermissions
                            ) || PreferenceManager.getDefaultSharedPreferences(
                                applicationContext
                            ).getString("up", "").equals("true")
                        )
                        Utils.requestPermissions(
                            this@MainScreen,
                            100,
                            *phoneStatePermissions
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return latestVersion
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            Log.e("sss", "ss$result")
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose Update or Cancel.
     */
    private fun showUpdateDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(" Update available")
            .setMessage("You can update to the latest version now !")
        // Update opens the app's store listing through a market URI and does not go on to the
        // phone-state permission request.
        builder.setPositiveButton(
            "Update"
        ) { dialog, which ->
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=net.cydelia.dalilk")
                )
            )
            dialog.dismiss()
        }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which ->
            dialog.dismiss()


            // Cancel leads to the same request as the matching-version branch. The phone-state
            // request therefore follows whether the version matches or the user declines the
            // update.
            if (!Utils.hasPermissions(
                    this@MainScreen,
                    *phoneStatePermissions
                ) || PreferenceManager.getDefaultSharedPreferences(
                    applicationContext
                ).getString("up", "").equals("true")
            )
                Utils.requestPermissions(
                    this@MainScreen,
                    100,
                    *phoneStatePermissions
                )
        }
        builder.setCancelable(false)
        // The dialog can be posted from the background task after the activity began finishing, so
        // showing is skipped in that case.
        if (!isFinishing)
            builder.show()
    }


}
