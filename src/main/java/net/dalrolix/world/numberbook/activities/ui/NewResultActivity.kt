/*
 * Shows the result of a phone-number lookup. onCreate reads several values from the launching
 * intent: the searched number, a country code, a country name and a JSON array of matched names.
 * It lists the matches through ResultAdapter and records the first match with
 * DatabaseHandler.addSearched. The row of action icons is routed through onClick to dial, text,
 * open a chat, add a contact, or toggle the number in the database list read by getall, and
 * initViews also reads that list to pick the block icon. onCreate must set the number text and db
 * before calling initViews, and back navigation returns to MainScreen unless the screen was opened
 * with an "isname" extra.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.sdsmdg.tastytoast.TastyToast

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar

import net.dalrolix.world.numberbook.activities.ui.adapters.ResultAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.Contact
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.cydelia.dalilk.R

import org.json.JSONArray

/**
 * Implements View.OnClickListener itself, so the single onClick handles the five icons that
 * initViews registers.
 */
class NewResultActivity : BaseActivity(), View.OnClickListener {

    internal var resultRecyclerView: RecyclerView? = null
    internal var resultAdapter: ResultAdapter? = null
    internal var namesList: List<Contact>? = null
    internal var tvSearchedNumber: TextView? = null
    internal var imgAddToContacts: ImageView? = null
    internal var imgWhatsapp: ImageView? = null
    internal var imgBlock: ImageView? = null
    internal var imgMessage: ImageView? = null
    /**
     * calendar and dateFormat are used once, in onCreate, to build datetime. That is the single
     * timestamp stored with every UserModel this screen writes, including block toggles made
     * later.
     */
    var calendar: Calendar? = null
    var dateFormat: SimpleDateFormat? = null
    var db: DatabaseHandler? = null
    var datetime: String? = null
    /**
     * code and cname come from the intent extras. The database writes assert both are non-null, so
     * a launch without them fails at the first write.
     */
    var code: String? = null
    var cname: String? = null
    /**
     * After onCreate this is never null, because the catch replaces a failed parse with an empty
     * array.
     */
    var names: JSONArray? = null
    /**
     * Only onBackPressed reads this flag.
     */
    var isName: Boolean = false
    private var adView: AdView? = null
    internal var imgCall: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_result)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        calendar = Calendar.getInstance()
        // Gives a 12-hour clock with an AM/PM marker and the month as abbreviated text. The
        // pattern uses the default locale, so the stored string follows the device language.
        dateFormat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
        datetime = dateFormat!!.format(calendar!!.time)


        db = DatabaseHandler(this)
        val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
        if (MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID) == "1") {
            if (recentUpgradedPackage == "") {
            }
        }
        var namesJson = ""
        //get contact number name
        if (intent.hasExtra("names")) {
            // Without a "names" extra, namesJson stays an empty string. JSONArray rejects that, so the
            // catch below yields an empty list.
            namesJson = intent.getExtras()!!.getString("names")!!
        }
        // The number extra is required: the double assertion throws if the extras bundle or the
        // key is missing.
        val number = intent.getExtras()!!.getString("number")!!
        code = intent.getExtras()!!.getString("code")
        cname = intent.getExtras()!!.getString("cname")

        namesList = ArrayList()


        try {
            this.names = JSONArray(namesJson)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // missing or malformed "names" extra: show the empty result
            this.names = JSONArray()
        }

        // Only the key's presence counts, so an "isname" extra holding false still sets the flag.
        if (intent.extras!!.containsKey("isname")) {
            isName = true
        }




        tvSearchedNumber = findViewById<TextView>(R.id.tvSearchdumber)
        if (tvSearchedNumber != null) {
            tvSearchedNumber!!.setText(number)
        }

        // Must run after the number text is set, because initViews compares that text with the
        // stored numbers to choose the block icon. It also needs db from above.
        initViews()


        resultRecyclerView = findViewById<RecyclerView>(R.id.result_rv)
        resultRecyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {})



        // Both branches give the adapter an array; with no matches it gets a fresh empty one.
        if (this.names!!.length() > 0) {
            resultAdapter = ResultAdapter(this, this.names!!)
        } else {
            resultAdapter = ResultAdapter(this, JSONArray())
        }



        //recyclerView initialization
        if (resultRecyclerView != null)
            resultRecyclerView!!.setLayoutManager(LinearLayoutManager(this@NewResultActivity))
        if (resultRecyclerView != null)
            resultRecyclerView!!.setAdapter(resultAdapter)


        if (this.names!!.length() > 0) {

            // Each element is expected to be an object with a "name" key. getString throws
            // JSONException if the first element lacks it, which would abort onCreate.
            val firstName = this.names!!.getJSONObject(0).getString("name")

            addToSearchedDatabase(number, firstName, code!!)
        } else {
            TastyToast.makeText(this@NewResultActivity, "no data found", TastyToast.LENGTH_LONG, TastyToast.INFO).show()
        }

    }

    /**
     * Creates a new DatabaseHandler in place of the one from onCreate. It stores name, number, the
     * onCreate timestamp, code and cname in that order, and cname must be non-null.
     */
    private fun addToSearchedDatabase(number: String, name: String, code: String) {
        db = DatabaseHandler(this)
        db!!.addSearched(UserModel(name, number, datetime!!, code, cname!!))
    }


    /**
     * Builds a smart banner in code and adds it to the rel_layout_result_add container, which is
     * made visible first. Requests from the listed test devices receive test ads, and a load
     * exception is only printed.
     */
    private fun initAddView() {


        adView = AdView(this)



        adView!!.adUnitId = Constants.googleBanner
        adView!!.adSize = AdSize.SMART_BANNER
        val adContainer: LinearLayout = findViewById(R.id.rel_layout_result_add)
        adContainer.visibility = View.VISIBLE
        adContainer.addView(adView)
        val adRequestBuilder = AdRequest.Builder()

        adRequestBuilder.addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
        adRequestBuilder.addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5")
        adRequestBuilder.addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
        adRequestBuilder.addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13")
        adRequestBuilder.addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
        adRequestBuilder.addTestDevice("30E726BB88FF897DD457F271B7C61A70")
        adRequestBuilder.addTestDevice("88A592334698054109F4815805551353")
        adRequestBuilder.addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5")
        adRequestBuilder.addTestDevice("6837D218F85CDF72E09C9A73FEF83C70")

        val adRequest = adRequestBuilder.build()

        try {
            adView!!.loadAd(adRequest)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }


    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Registers this activity as the click listener on whichever of the five icons exist in the
     * layout, then sets the block icon from the stored numbers.
     */
    private fun initViews() {


        imgAddToContacts = findViewById<ImageView>(R.id.img_new_add)
        imgBlock = findViewById<ImageView>(R.id.img_new_block)
        imgMessage = findViewById<ImageView>(R.id.img_new_message)

        imgCall = findViewById<ImageView>(R.id.img_new_call)

        imgWhatsapp = findViewById<ImageView>(R.id.img_new_whatsapp)
        if (imgWhatsapp != null) {
            imgWhatsapp!!.setOnClickListener(this)
        }
        if (imgCall != null)
            imgCall!!.setOnClickListener(this)
        if (imgMessage != null)
            imgMessage!!.setOnClickListener(this)
        if (imgBlock != null)
            imgBlock!!.setOnClickListener(this)

        if (imgAddToContacts != null)
            imgAddToContacts!!.setOnClickListener(this)


        // Collects every stored phone number; getall is asserted non-null.
        val list = db!!.getall()!!
        val blocked: MutableList<String?> = ArrayList()
        for (user in list) {
            blocked.add(user.phoneNumber)
        }

        // Example: a text of 123456789012 (12 characters, over 9) that is among the stored numbers
        // turns the icon gray. A text of 9 characters or fewer never changes the icon here.
        if (tvSearchedNumber?.text.toString().length > 9) {
            if (blocked.contains(tvSearchedNumber?.text.toString())) {
                if (imgBlock != null)
                    imgBlock!!.setImageResource(R.drawable.ic_gray_bloc)
            }
        }

    }


    override fun onClick(v: View) {

        // The fade-in is replayed on the tapped icon for every action except add.
        val animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        var name: String? = ""

        when (v.id) {
            R.id.img_new_add -> {
                // A plus sign is prepended to the shown text, so 123456789012 reaches the contact
                // editor as +123456789012.
                addAsContactConfirmed(this, "+" + tvSearchedNumber!!.text)
            }
            R.id.img_new_block -> {
                v.startAnimation(animationFadeIn)

                // Stored numbers are re-read on each tap, so the result reflects earlier taps.
                // Unlike initViews, no length check applies here.
                val list = db!!.getall()!!
                val blocked: MutableList<String?> = ArrayList()
                for (user in list) {
                    blocked.add(user.phoneNumber)
                }

                // A number already stored is passed to deleteContact and the icon is reset.
                // Otherwise it is added with the first match's name, or with the empty name when
                // there are no matches, and the icon turns gray.
                if (blocked.contains(tvSearchedNumber?.text?.toString())) {

                    if (this.names!!.length() > 0) {
                        // Here the name is the whole first element as a string, not its "name"
                        // field, so the UserModel passed to deleteContact carries that text.
                        name = this.names!!.get(0).toString()
                    }


                    // The local name starts as an empty string, so this assertion holds even when
                    // there are no matches.
                    val user = UserModel(name!!, tvSearchedNumber!!.text.toString(), datetime!!, code!!, cname!!)
                    db!!.deleteContact(user)
                    Toast.makeText(this, getString(R.string.unblocked), Toast.LENGTH_LONG).show()
                    if (imgBlock != null)
                        imgBlock!!.setImageResource(R.drawable.ic_block_3)

                } else {

                    if (this.names!!.length() > 0) {
                        name = this.names!!.getJSONObject(0).getString("name")
                    }


                    db!!.addContact(UserModel(name!!, tvSearchedNumber!!.text.toString(), datetime!!, code!!, cname!!))
                    if (imgBlock != null)
                        imgBlock!!.setImageResource(R.drawable.ic_gray_bloc)
                    Toast.makeText(this, getString(R.string.blocked), Toast.LENGTH_LONG).show()


                }


            }
            R.id.img_new_call -> {
                v.startAnimation(animationFadeIn)

                try {
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    // Example: text 123456789012 gives tel:+123456789012. ACTION_DIAL only opens
                    // the dialer with the number filled in and needs no call permission.
                    callIntent.data = Uri.parse("tel:+" + tvSearchedNumber?.text)
                    startActivity(callIntent)
                } catch (activityException: ActivityNotFoundException) {

                    Toast.makeText(this, "Error in your phone call" + activityException.message, Toast.LENGTH_LONG).show()

                }
            }
            R.id.img_new_message -> {

                v.startAnimation(animationFadeIn)

                val intent = Intent(Intent.ACTION_VIEW)
                // The mms-sms type, together with the address and sms_body extras, asks a
                // messaging app to open a compose screen for the number. Any failure to launch is
                // swallowed.
                intent.type = "vnd.android-dir/mms-sms"
                intent.putExtra("address", "+" + tvSearchedNumber?.text)
                intent.putExtra("sms_body", "")
                try {
                    startActivity(intent)
                } catch (ex: Exception) {
                    // no messaging app available
                }

            }

            R.id.img_new_whatsapp -> {

                v.startAnimation(animationFadeIn)

                val pm = packageManager

                val waIntent = Intent(Intent.ACTION_VIEW)
                try {
                    // The send URL carries the number after phone=+ and an encoded message text.
                    // Setting the package to com.whatsapp means only that app may handle the
                    // intent.
                    val url = "https://api.whatsapp.com/send?phone=+" + tvSearchedNumber?.text + "&text=" + URLEncoder.encode("", "UTF-8")

                    waIntent.`package` = "com.whatsapp"
                    waIntent.data = Uri.parse(url)
                    // resolveActivity returns null when no activity in that package can handle the
                    // URL, and then the tap does nothing.
                    if (waIntent.resolveActivity(pm) != null) {
                        this.startActivity(waIntent)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }


            }

        }
    }


    /**
     * Loads an interstitial only when PACKAGE_ID is "1" and the recent-upgrade preference equals
     * an empty string, then shows the ad from onAdLoaded.
     */
    private fun showPopUp() {
        if (MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID) == "1") {
            val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
            if (recentUpgradedPackage == "") {
                val interstitialAd = InterstitialAd(this)
                interstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                val adRequest = AdRequest.Builder().addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
                        .addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5")
                        .addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
                        .addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13")
                        .addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
                        .addTestDevice("30E726BB88FF897DD457F271B7C61A70")
                        .addTestDevice("88A592334698054109F4815805551353")
                        .addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5")
                        .addTestDevice("6837D218F85CDF72E09C9A73FEF83C70")
                        .build()
                interstitialAd.loadAd(adRequest)
                interstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() { // Code to be executed when an ad finishes loading.
                        if (interstitialAd.isLoaded) {
                            interstitialAd.show()
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.")
                        }
                    }

                    override fun onAdFailedToLoad(errorCode: Int) { // Code to be executed when an ad request fails.
                    }

                    override fun onAdOpened() { // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    override fun onAdLeftApplication() { // Code to be executed when the user has left the app.
                    }

                    override fun onAdClosed() { // Code to be executed when when the interstitial ad is closed.
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * With isName set, the default back handling runs. Otherwise every branch starts MainScreen
     * and finishes this activity. The branch where PACKAGE_ID is "1" and the recent-upgrade value
     * is empty also saves fromback as "true" and sets Constants.showBack before leaving.
     */
    override fun onBackPressed() {

        if (isName) {
            super.onBackPressed()
        } else {

            if (MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID) == "1") {
                val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage)
                if (recentUpgradedPackage == "") {
                    MyPreferenceManager.saveToSharedPreferences(this, Constants.fromback, "true")
                    startActivity(Intent(this, MainScreen::class.java))
                    Constants.showBack = true
                    finish()
                } else {
                    startActivity(Intent(this, MainScreen::class.java))
                    finish()
                }
            } else {
                startActivity(Intent(this, MainScreen::class.java))
                finish()
            }
        }
    }


    companion object {
        private val PERMISSION_REQUEST_CODE = 200


        /**
         * Permissions are only checked above LOLLIPOP_MR1 (API 22). On older versions, or when no
         * permissions are passed, the result is true; otherwise it returns false at the first
         * permission not granted.
         */
        fun hasPermissions(context: Context, vararg permissions: String): Boolean {
            for (permission in permissions) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        /**
         * On API 22 and below nothing is requested. Otherwise the outcome arrives in the
         * activity's onRequestPermissionsResult tagged with requestId.
         */
        fun requestPermissionsForActivity(activity: Activity, requestId: Int, permissions: Array<String>) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                ActivityCompat.requestPermissions(activity, permissions, requestId)
            }
        }

        /**
         * ACTION_INSERT with the contacts content type opens the system contact editor with the
         * phone field prefilled. Nothing is saved until the user confirms there.
         */
        fun addAsContactConfirmed(context: Context, phone: String) {

            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = ContactsContract.Contacts.CONTENT_TYPE

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
            context.startActivity(intent)
        }
    }

}
