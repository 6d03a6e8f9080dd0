package net.dalrolix.world.numberbook.activities.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.request.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.fuck.Fuck
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SinglePostActivity
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessControllerCallback
import net.cydelia.dalilk.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WelcomeActivity : BaseActivity() {
    private var viewPager: ViewPager? = null
    private var myViewPagerAdapter: MyViewPagerAdapter? = null
    private var dotsLayout: LinearLayout? = null
    private var dots: Array<TextView>? = null
    private var layouts: IntArray? = null
    private var btnSkip: Button? = null
    private var btnNext: Button? = null
    private var prefManager: PreferenceManager? = null
    private val REQUEST_LOCATION = 2
    private var locationMcc // mobile country code
            : Int? = null
    private var locationMnc // mobile network code
            : Int? = null
    private var locationCid // cell id
            : Int? = null
    private var locationLac // location area code
            : Int? = null

    @Throws(JSONException::class)
    fun getNetworkData() {
        val tel = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        var network_operator = tel.networkOperator
        var NetworkOperatorName: String? = null
        if (!TextUtils.isEmpty(network_operator)) {
            NetworkOperatorName = tel.networkOperatorName
        }
        // test for the current network type
        val mPhoneType = tel.cellLocation
        // GSM cells report the location area code and cell id directly. For CDMA, the base station
        // id fills the cid slot and the network id fills the lac slot. Any other cell type leaves
        // both null.
        if (mPhoneType is GsmCellLocation) {
            locationLac = mPhoneType.lac
            locationCid = mPhoneType.cid
        } else if (mPhoneType is CdmaCellLocation) {
            locationCid = mPhoneType.baseStationId
            locationLac = mPhoneType.networkId
        }
        if (network_operator != null) {
            // networkOperator is the MCC (first three digits) followed by the MNC. For example,
            // "310260" gives MCC 310 and MNC 260. "20801" gives MCC 208 and MNC 1, because
            // Integer.valueOf drops the leading zero.
            if ((network_operator != null) && (network_operator.length >= 3)) {
                try {
                    val networkMCC = network_operator.substring(0, 3)
                    if (Utils.isNumeric(networkMCC)) {
                        locationMcc = Integer.valueOf(
                            network_operator.substring(0, 3)
                        )
                    }
                    val networkMNC = network_operator.substring(
                        3, network_operator.length
                    )
                    if (Utils.isNumeric(networkMNC)) {
                        locationMnc = Integer.valueOf(
                            network_operator.substring(3)
                        )
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        // The body follows the Google Geolocation API request shape, with a single entry in
        // cellTowers. considerIp lets the service fall back to the caller's IP address.
        // JSONObject.put with a null value removes the key, so an unknown MCC, MNC, carrier or cid
        // is left out rather than sent as null.
        val parentObj = JSONObject()
        val jsonArray = JSONArray()
        val childObj = JSONObject()
        parentObj.put("homeMobileCountryCode", locationMcc)
        parentObj.put("homeMobileNetworkCode", locationMnc)
        parentObj.put("radioType", "gsm")
        parentObj.put("carrier", NetworkOperatorName)
        parentObj.put("considerIp", true)
        childObj.put("cellId", locationCid)
        // locationLac is set only when a GSM or CDMA cell location was found; else the key is left out.
        childObj.put("locationAreaCode", locationLac)
        childObj.put("mobileCountryCode", locationMcc)
        childObj.put("mobileNetworkCode", locationMnc)
        jsonArray.put(childObj)
        parentObj.put("cellTowers", jsonArray)
        getLocation(
            "https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_API_KEY",
            parentObj
        )
        Log.e("parent", parentObj.toString())
        Log.e("mcc", locationMcc.toString())
        Log.e("mnc", locationMnc.toString())
        Log.e("cid", locationCid.toString())
        Log.e("lac", locationLac.toString())
        // NetworkOperatorName stays null when networkOperator is empty.
        Log.e("operator", NetworkOperatorName.toString())
    }

    /**
     * Each call builds a new Volley queue. The response and any error are only logged.
     */
    fun getLocation(url: String, parentObject: JSONObject) {
        val queue: RequestQueue = Volley.newRequestQueue(this)
        val jsonObjReq =
            JsonObjectRequest(Request.Method.POST, url, parentObject, Response.Listener { response ->
                Log.e("location response", response.toString())
            }, Response.ErrorListener { error ->
                Log.e("error location", error.message.toString())
            })
        queue.add(jsonObjReq)
    }

    /**
     * Returns a page index relative to the current page, so getItem(1) is the next page.
     */
    private fun getItem(i: Int): Int {
        return viewPager!!.currentItem + i
    }

    /**
     * Every branch clears the first-launch flag before opening MainActivity, so later launches
     * skip the slides.
     */
    private fun launchHomeScreen() {
        val sharedPreferences: SharedPreferences
        var status: String? = ""
        var recentUpgradedPackage: String?
        var currentPackageId: String?
        sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this)
        // The login state is stored as the string "true" or "false", and it defaults to "false"
        // when it has never been saved.
        status = sharedPreferences.getString("logged", "false")
        recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(
            this,
            Constants.recentUpgradedPackage
        )
        currentPackageId =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID)
        if (status == "true") {
            prefManager!!.isFirstTimeLaunch = false
            if (currentPackageId == "1" && recentUpgradedPackage == "") {
                startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
                finish()
            } else {
                startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
                finish()
            }
        } else {
            prefManager!!.isFirstTimeLaunch = false
            startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
            finish()
        }
    }

    /**
     * The dots are rebuilt on every page change. Both colour arrays are indexed by page, so each
     * needs an entry for every page index.
     */
    private fun addBottomDots(currentPage: Int) {
        dots = Array(layouts!!.size) { TextView(this) }
        val colorsActive = resources.getIntArray(R.array.array_dot_active)
        val colorsInactive = resources.getIntArray(R.array.array_dot_inactive)
        dotsLayout!!.removeAllViews()
        for (i in dots!!.indices) {
            dots!![i] = TextView(this)
            dots!![i].text = Html.fromHtml("&#8226;")
            dots!![i].textSize = 35f
            dots!![i].setTextColor(colorsInactive[currentPage])
            dotsLayout!!.addView(dots!![i])
        }
        if (dots!!.size > 0) dots!![currentPage].setTextColor(colorsActive[currentPage])
    }

    /**
     * Making notification bar transparent
     */
    private fun changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    internal var viewPagerPageChangeListener: ViewPager.OnPageChangeListener =
        object : ViewPager.OnPageChangeListener {
            // On the last page the next button reads 'start' and skip is hidden. Every other page
            // restores both.
            override fun onPageSelected(position: Int) {
                addBottomDots(position)

                // changing the next button text between 'next' and 'start'
                if (position == layouts!!.size - 1) {
                    // last page: show the start text and hide skip
                    btnNext!!.text = getString(R.string.start)
                    btnSkip!!.visibility = View.GONE
                } else {
                    // still pages are left
                    btnNext!!.text = getString(R.string.next)
                    btnSkip!!.visibility = View.VISIBLE
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        }

    inner class MyViewPagerAdapter : PagerAdapter() {
        private var layoutInflater: LayoutInflater? = null
        /**
         * The inflated view itself is returned as the page key. isViewFromObject matches it by
         * identity, and destroyItem removes that same view.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            layoutInflater =
                getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = layoutInflater!!.inflate(layouts!![position], container, false)
            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            return layouts!!.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val view = `object` as View
            container.removeView(view)
        }
    }

    private fun sendContactsRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this@WelcomeActivity).sendContactsData(
            this@WelcomeActivity, encryptedStringJsonObject,
            object : BusinessControllerCallback {
                // The result of sending the contacts data is ignored.
                override fun onRequestFinished(commandType: CommandTypes, responseData: Any) {}
                override fun onWsError(commandType: CommandTypes, error: String) {}
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Fuck.ModInfo(this)
        super.onCreate(savedInstanceState)
        // fromback and showBack are set before any routing, so every path below sees them.
        MyPreferenceManager.saveToSharedPreferences(
            this,
            Constants.fromback,
            "true"
        )
        Constants.showBack = true
        prefManager = PreferenceManager(this@WelcomeActivity)
        App.app.initAppLanguage(this)

        // Checking for first time launch - before calling setContentView()
        if (!prefManager!!.isFirstTimeLaunch) {
            if (intent != null) {
                if (intent!!.extras != null) {
                    // A "link" extra is opened as an ACTION_VIEW intent with that string as its
                    // URI.
                    if (intent!!.extras!!.containsKey("link")) {
                        finish()
                        Log.e("intenttttMain", intent.extras!!["link"].toString())
                        val linkString = intent.extras!!["link"].toString()
                        val linkIntent = Intent(Intent.ACTION_VIEW)
                        linkIntent.data = Uri.parse(linkString)
                        startActivity(linkIntent)
                        linkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        Log.e("intenttttMain", "cant start")
                    } else {
                        if (intent.extras != null) {
                            // The notification's "postId" extra is forwarded to SinglePostActivity
                            // as "post_id".
                            if (intent.extras!!.containsKey("postId")) {
                                Log.e(
                                    "from post",
                                    "  post id " + intent.extras!!.getString("postId")
                                )
                                val postIntent =
                                    Intent(this@WelcomeActivity, SinglePostActivity::class.java)
                                postIntent.putExtra("post_id", intent.extras!!.getString("postId"))
                                postIntent.putExtra("name", "user name")
                                startActivity(postIntent)
                                finish()
                            } else {
                                Log.e("intentttt", "  dd")
                                launchHomeScreen()
                                finish()
                            }
                        } else {
                            Log.e("intentttt", "  dd")
                            launchHomeScreen()
                            finish()
                        }
                    }
                } else {
                    if (intent.extras != null) {
                        if (intent.extras!!.containsKey("postId")) {
                            Log.e("from post", "  post id " + intent.extras!!.getString("postId"))
                            val postIntent =
                                Intent(this@WelcomeActivity, SinglePostActivity::class.java)
                            postIntent.putExtra("post_id", intent.extras!!.getString("postId"))
                            postIntent.putExtra("name", "user name")
                            startActivity(postIntent)
                            finish()
                        } else {
                            Log.e("intentttt", "  dd")
                            launchHomeScreen()
                            finish()
                        }
                    } else {
                        Log.e("intentttt", "  dd")
                        launchHomeScreen()
                        finish()
                    }
                }
            }
        } else {
            // A first launch resets nextPhoto to "0" and then shows the slides.
            MyPreferenceManager.saveToSharedPreferences(
                this,
                Constants.nextPhoto,
                "0"
            )
        }

        // Making notification bar transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            // Laying out as fullscreen lets the slides draw under the status bar, which
            // changeStatusBarColor then makes transparent.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        setContentView(R.layout.activity_welcome)
        viewPager = findViewById(R.id.view_pager)
        dotsLayout = findViewById(R.id.layoutDots)
        btnSkip = findViewById(R.id.btn_skip)
        btnNext = findViewById(R.id.btn_next)

        // layouts of all welcome sliders
        layouts = intArrayOf(
            R.layout.slide_screen1,
            R.layout.slide_screen2,
            R.layout.slide_screen3
        )

        // adding bottom dots
        addBottomDots(0)

        // making notification bar transparent
        changeStatusBarColor()
        myViewPagerAdapter = MyViewPagerAdapter()
        viewPager!!.adapter = myViewPagerAdapter
        viewPager!!.addOnPageChangeListener(viewPagerPageChangeListener)
        btnSkip!!.setOnClickListener { launchHomeScreen() }
        btnNext!!.setOnClickListener {
            // checking for last page
            // if last page home screen will be launched
            val current = getItem(1)
            if (current < layouts!!.size) {
                // move to next screen
                viewPager!!.currentItem = current
            } else {
                launchHomeScreen()
            }
        }
    }
}
