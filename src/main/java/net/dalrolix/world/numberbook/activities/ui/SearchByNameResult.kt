/*
 * Shows a list of people found by a name search and, when a row is tapped, looks up that row's
 * phone number on the server. onCreate reads the JSON array and the country values from the
 * launching intent and builds the list with the activity as the click listener. onRowClicked then
 * runs searchForNumber, which builds and encrypts the request and hands it to sendSearchRequest.
 * The callback decrypts the reply and opens one of two detail screens, depending on whether the
 * result carries packType. ccode and cname are set in onCreate and reused by every later request
 * and intent, and each successful lookup records the latest search in shared preferences.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.adapters.SearchByNameAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessControllerCallback
import net.cydelia.dalilk.R

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

class SearchByNameResult : BaseActivity(), SearchByNameAdapter.onItemClick {
    var mRecyclerView: RecyclerView? = null
    var mSearchByNameAdapter: SearchByNameAdapter? = null
    /**
     * Filled from the required "ccode" extra in onCreate. It is sent as countryKey, forwarded as
     * the "code" extra and saved under latestCode after each successful lookup.
     */
    var ccode = ""
    /**
     * Filled from the required "cname" extra in onCreate. It is passed to searchForNumber as the
     * country name and saved under lastName after each successful lookup.
     */
    var cname = ""
    private var adView: AdView? = null
    /**
     * Builds the banner in code, makes its container visible and attaches the view before
     * requesting an ad. Any exception from loadAd is printed and swallowed, so a failed ad load
     * does not affect the rest of the screen.
     */
    private fun initAddView() {
        adView = AdView(this)
        adView!!.adUnitId = Constants.googleBanner
        val adContainer = findViewById<LinearLayout>(R.id.rel_layout_result_add)
        adContainer.visibility = View.VISIBLE
        adContainer.addView(adView)
        val adRequest = AdRequest.Builder().build()
        try {
            adView!!.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Assembles the lookup payload from stored preferences and the tapped number, then sends it
     * only when a network connection is reported. The code argument is not read; the country key
     * always comes from the ccode field.
     */
    private fun searchForNumber(number: String, code: String, countryName: String) {
        val token: String =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val searchData = JSONObject()
        val packageId =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID)
        // When the stored package id is "1", mobUserId is sent empty. Any other value sends the
        // stored byNumberId, which the "C" check branches in the callback set to "1".
        if (packageId != "1") {
            val byNumberId =
                MyPreferenceManager.getFromSharedPreferences(this, Constants.byNumberId)
            searchData.put("mobUserId", byNumberId)
        } else {
            searchData.put("mobUserId", "")
        }
        // The country name is lowercased with the device locale before it is sent as countryId, so
        // "Egypt" is sent as "egypt".
        val lowerCountryName = countryName.lowercase(Locale.getDefault())
        searchData.put("countryId", lowerCountryName)
        searchData.put("phoneNo", number)
        searchData.put("token", token)
        searchData.put("countryKey", ccode)
        // The whole object is serialized and then encrypted. Only the encrypted string is passed
        // on to the request.
        val searchJson = searchData.toString()
        val stringJsonObject: String = DataEncryption.encrypt(searchJson)
        Log.e("search params :", stringJsonObject)
        // Without a connection, no request is made; the user only sees an error toast.
        val connected = Utils.haveNetworkConnection(this)
        if (connected || Utils.haveNetworkConnection(this)) {
            sendSearchRequest(stringJsonObject)
        } else {
            TastyToast.makeText(
                this,
                getString(R.string.check_your_connection),
                TastyToast.LENGTH_LONG, TastyToast.ERROR
            ).show()
        }
    }

    /**
     * Sends the encrypted payload through the BusinessController singleton. The anonymous callback
     * decodes the reply and decides where to navigate.
     */
    private fun sendSearchRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this)
            .sendSearchData(
                this,
                encryptedStringJsonObject,
                object : BusinessControllerCallback {
                    override fun onRequestFinished(
                        commandType: CommandTypes,
                        responseData: Any
                    ) {
                        // The reply is expected as an encrypted String. A value of another type
                        // fails this cast, and text that does not decrypt to JSON makes the
                        // JSONObject constructor throw inside the callback.
                        val response = responseData as String
                        val decrypted = DataEncryption.decrypt(response)
                        val json = JSONObject(decrypted)
                        val code = json.getString("code")
                        // Only "200" and "4000" are handled. Any other code leaves the screen
                        // unchanged with no message.
                        when (code) {
                            "200" -> {
                                val myObj = json.getJSONObject("result")
                                // The presence of packType selects the single-profile screen
                                // (newSpecialUserSearchResult). Without it, the contResult list
                                // goes to NewResultActivity.
                                if (myObj.has("packType")) {
                                    Log.e("i got here", "special")
                                    val photo = myObj.getString("photoStr")
                                    Log.e("first index is ", photo.take(1))
                                    val email = myObj.getString("advEmail")
                                    val job = myObj.getString("jobTitle")

                                    // An empty contName array ends the callback with a "no data"
                                    // toast. Nothing is stored and no screen opens.
                                    val names = myObj.getJSONArray("contName")
                                    if (names.length() == 0) {
                                        TastyToast.makeText(
                                            this@SearchByNameResult,
                                            getString(R.string.no_data_found),
                                            TastyToast.LENGTH_LONG,
                                            TastyToast.ERROR
                                        ).show()
                                        return
                                    }
                                    val namesJson = names.toString()
                                    val gender = myObj.getString("advGender")
                                    val userId = myObj.getString("userId")
                                    val fullnum = myObj.getString("fullPhone")
                                    val address = myObj.getString("address")
                                    val company = myObj.getString("company")
                                    // Every field here is read with getString, so a reply missing
                                    // any one of them throws JSONException before navigation.
                                    val check = myObj.getString("check")



                                   val description = myObj.getString("description")

                                    // Only "C" changes state, by storing "1" under byNumberId.
                                    // searchForNumber then sends that value as mobUserId whenever
                                    // the package id is not "1". "F", "T" and unlisted values
                                    // change nothing.
                                    when (check) {
                                        "C" -> {
                                            MyPreferenceManager.saveToSharedPreferences(
                                                this@SearchByNameResult,
                                                Constants.byNumberId,
                                                "1"
                                            )
                                        }
                                        "F" -> {
                                            Log.e("Don't", "Don't check")
                                        }
                                        "T" -> {}
                                    }
                                    val resultIntent = Intent(
                                        this@SearchByNameResult,
                                        newSpecialUserSearchResult::class.java
                                    )
                                    // Takes the first entry of the contName array as text.
                                    resultIntent.putExtra("name", names.get(0).toString())
                                    resultIntent.putExtra("number", fullnum)
                                    resultIntent.putExtra("job", job)
                                    resultIntent.putExtra("email", email)
                                    resultIntent.putExtra("gender", gender)
                                    resultIntent.putExtra("photos", photo)
                                    resultIntent.putExtra("id", userId)
                                    resultIntent.putExtra("address", address)
                                    resultIntent.putExtra("company", company)
                                    resultIntent.putExtra("code", ccode)
                                    // The flag is always true from this screen, in both branches.
                                    resultIntent.putExtra("isname", true)
                                    resultIntent.putExtra("name", namesJson)
                                    resultIntent.putExtra("cname", cname)
                                    resultIntent.putExtra("description", description)

                                    val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(
                                        this@SearchByNameResult, Constants.recentUpgradedPackage
                                    )
                                    val packageId = MyPreferenceManager.getFromSharedPreferences(
                                        this@SearchByNameResult, Constants.PACKAGE_ID
                                    )

                                    // Each branch writes the same three keys (latestSearch as
                                    // byNum, latestCode, lastName) before starting the prepared
                                    // intent.
                                    if (packageId == "1" && recentUpgradedPackage == "") {
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult, Constants.latestSearch, Constants.byNum
                                        )
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult, Constants.latestCode, ccode
                                        )
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult, Constants.lastName, cname
                                        )
                                        startActivity(resultIntent)
                                    } else {
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult, Constants.latestSearch, Constants.byNum
                                        )
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult, Constants.latestCode, ccode
                                        )
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult, Constants.lastName, cname
                                        )
                                        startActivity(resultIntent)
                                    }

                                }
                                // normal search by # result
                                else {
                                    Log.e("i got here", "normal")
                                    // In this branch the matches come from contResult, and the
                                    // check value is read from the first element only.
                                    val names = myObj.getJSONArray("contResult")
                                    if (names.length() == 0) {
                                        TastyToast.makeText(
                                            this@SearchByNameResult,
                                            getString(R.string.no_data_found),
                                            TastyToast.LENGTH_LONG,
                                            TastyToast.ERROR
                                        ).show()
                                        return
                                    }
                                    // get returns an untyped value. The when compares it to the
                                    // string literals by equality, so a non-string value matches
                                    // no branch.
                                    val check = names.getJSONObject(0).get("check")
                                    when (check) {
                                        "F" -> {
                                            Log.e("Don't", "Don't check")
                                        }
                                        "T" -> {}
                                        "C" -> {
                                            Log.e("cancel", "cancel user")
                                            MyPreferenceManager.saveToSharedPreferences(
                                                this@SearchByNameResult,
                                                Constants.byNumberId,
                                                "1"
                                            )
                                        }
                                    }
                                    // The full number is read from the result object itself, not
                                    // from an entry of the contResult array.
                                    val fullnum = myObj.getString("fullPhone")
                                    val resultIntent = Intent(
                                        this@SearchByNameResult,
                                        NewResultActivity::class.java
                                    )
                                    // The entire contResult array is forwarded as JSON text under
                                    // "names", together with the number and both country values.
                                    resultIntent.putExtra("names", names.toString())
                                    resultIntent.putExtra("number", fullnum)
                                    resultIntent.putExtra("code", ccode)
                                    resultIntent.putExtra("isname", true)
                                    resultIntent.putExtra("cname", cname)
                                    val recentUpgradedPackage =
                                        MyPreferenceManager.getFromSharedPreferences(
                                            this@SearchByNameResult,
                                            Constants.recentUpgradedPackage
                                        )
                                    val packageId =
                                        MyPreferenceManager.getFromSharedPreferences(
                                            this@SearchByNameResult,
                                            Constants.PACKAGE_ID
                                        )
                                    if (packageId == "1" && recentUpgradedPackage == "") {
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult,
                                            Constants.latestSearch,
                                            Constants.byNum
                                        )
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult,
                                            Constants.latestCode,
                                            ccode
                                        )
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult,
                                            Constants.lastName,
                                            cname
                                        )
                                        startActivity(resultIntent)
                                    } else {
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult,
                                            Constants.latestSearch,
                                            Constants.byNum
                                        )
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult,
                                            Constants.latestCode,
                                            ccode
                                        )
                                        MyPreferenceManager.saveToSharedPreferences(
                                            this@SearchByNameResult,
                                            Constants.lastName,
                                            cname
                                        )
                                        startActivity(resultIntent)
                                    }
                                }
                            }
                            "4000" -> {
                                // A "4000" reply whose result is "No session" opens LoginActivity
                                // and shows the login-again toast. This activity is not finished,
                                // so it stays on the back stack. Other "4000" results are ignored.
                                val result = json.getString("result")
                                if (result == "No session") {
                                    startActivity(
                                        Intent(
                                            this@SearchByNameResult,
                                            LoginActivity::class.java
                                        )
                                    )
                                    TastyToast.makeText(
                                        this@SearchByNameResult,
                                        getString(R.string.login_again),
                                        TastyToast.LENGTH_LONG,
                                        TastyToast.INFO
                                    )
                                        .show()
                                }
                            }
                        }
                    }

                    override fun onWsError(commandType: CommandTypes, error: String) {
                        if (!isFinishing) {
                            if (!Utils.haveNetworkConnection(this@SearchByNameResult)) {
                            }
                        }
                    }
                })
    }

    /**
     * After the default back handling, this stores "true" under frombackN and sets the static
     * Constants.showBack. The preference persists in storage, while the static field lasts only as
     * long as the process.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        MyPreferenceManager.saveToSharedPreferences(this, Constants.frombackN, "true")
        Constants.showBack = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_by_name_result)
        val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(
            this,
            Constants.recentUpgradedPackage
        )
        val packageId =
            MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID)
        if (packageId == "1" && recentUpgradedPackage == "") {
        }

        val data = intent.getStringExtra("data")
        val name = intent.getStringExtra("name")
        // Both extras are required; the !! throws at startup if the launching intent omits either
        // one.
        ccode = intent.getStringExtra("ccode")!!
        cname = intent.getStringExtra("cname")!!
        val searchedNumber = findViewById<TextView>(R.id.searchedNumber)
        // The header shows the searched name from the "name" extra, although the view id says
        // searchedNumber.
        searchedNumber.text = name
        val namesJson = JSONArray(data)
        mRecyclerView = findViewById(R.id.result_rv)
        // The adapter gets the context, the parsed array and this activity as its click listener;
        // the array is parsed once here and handed over as is.
        mSearchByNameAdapter = SearchByNameAdapter(this, namesJson, this)
        mRecyclerView!!.layoutManager = LinearLayoutManager(this)
        mRecyclerView!!.adapter = mSearchByNameAdapter

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * A tapped row starts a number lookup using the country values saved in onCreate.
     */
    override fun onRowClicked(number: String) {
        searchForNumber(number, ccode, cname)
    }
}
