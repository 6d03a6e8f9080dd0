/*
 * Looks up a phone number within a chosen country and opens the result screen that matches the
 * answer's shape. onCreateView restores the last country and number from preferences. onClick
 * saves the typed number, builds the JSON request and sends it encrypted through
 * BusinessController.sendSearchData. The callback decrypts the answer and picks the premium or
 * normal shape by the presence of packType. It may mark byNumberId with "1", records the search in
 * preferences and starts the result activity. ccode and cname are fields because the callback
 * reads the values of the click that sent the request.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.hbb20.CountryCodePicker
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newSpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessControllerCallback
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * Search by number: a country and a number go to manualsearch4, built and answered as in
 * SearchByNameResult.searchForNumber. The premium shape opens newSpecialUserSearchResult, the
 * normal shape NewResultActivity.
 */
class SearchByNumber : Fragment(), View.OnClickListener {
    /**
     * Bound in onCreateView; onClick uses !! and so relies on the view existing.
     */
    var ccp: CountryCodePicker? = null
    var etNumber: EditText? = null
    /**
     * Set in onClick and read by the callback for extras and preferences.
     */
    var ccode = ""
    var cname = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_by_number, container, false)
        ccp = view.findViewById(R.id.ccp_search_number)
        etNumber = view.findViewById(R.id.et_search_number)
        // The country and number of the last search are kept until SearchFragment or MainScreen
        // clears them.
        val lastName = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.lastName)
        if (lastName != "") {
            ccp!!.setCountryForNameCode(lastName)
        }
        // The number field starts with the last submitted number, saved in onClick before each
        // request.
        etNumber!!.setText(MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.LAST_SEARCHED))
        view.findViewById<Button>(R.id.btn_search_number).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View?) {
        // The number is only trimmed; unlike LoginActivity, spaces and a leading 0 are kept and
        // sent as typed, beside countryKey.
        val number = etNumber!!.text.toString().trim()
        if (number.isEmpty()) {
            Toast.makeText(activity!!, getString(R.string.num_missed), Toast.LENGTH_LONG).show()
            return
        }
        ccode = ccp!!.selectedCountryCode
        cname = ccp!!.selectedCountryNameCode
        // This is saved before the network check and before any answer, so a number is remembered
        // even when the request fails or finds nothing.
        MyPreferenceManager.saveToSharedPreferences(activity!!, Constants.LAST_SEARCHED, number)
        val searchData = JSONObject()
        // A PACKAGE_ID of "1" sends an empty mobUserId; any other value sends byNumberId.
        if (MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.PACKAGE_ID) != "1") {
            searchData.put("mobUserId", MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.byNumberId))
        } else {
            searchData.put("mobUserId", "")
        }
        searchData.put("countryId", cname.lowercase(Locale.getDefault()))
        searchData.put("phoneNo", number)
        searchData.put("token", MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.RTOKEN))
        searchData.put("countryKey", ccode)
        // Offline, the number is already saved but no request is sent.
        if (!Utils.haveNetworkConnection(activity!!)) {
            TastyToast.makeText(activity!!, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            return
        }
        sendSearchRequest(DataEncryption.encrypt(searchData.toString()))
    }

    private fun sendSearchRequest(encryptedStringJsonObject: String) {
        val context = activity!!
        // Unlike SearchByName, this uses sendSearchData with a BusinessControllerCallback.
        // responseData arrives as Any and is cast to String, and the cast throws if it is anything
        // else.
        BusinessController.getInstance(context).sendSearchData(context, encryptedStringJsonObject, object : BusinessControllerCallback {
            override fun onRequestFinished(commandType: CommandTypes, responseData: Any) {
                val json = JSONObject(DataEncryption.decrypt(responseData as String))
                when (json.getString("code")) {
                    "200" -> {
                        // Both shapes read result as an object; getJSONObject throws if it is an
                        // array or missing.
                        val myObj = json.getJSONObject("result")
                        // The premium shape carries packType and contName, the normal one
                        // contResult; an empty list means the number is unknown.
                        val names = if (myObj.has("packType")) myObj.getJSONArray("contName") else myObj.getJSONArray("contResult")
                        // An empty names list shows a toast and stops before the preferences below
                        // are written.
                        if (names.length() == 0) {
                            TastyToast.makeText(context, context.getString(R.string.no_data_found), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                            return
                        }
                        // In the premium shape, check is read from the result object; in the
                        // normal shape it is read from the first names entry. Only a value equal
                        // to the string "C" matches.
                        val check = if (myObj.has("packType")) myObj.getString("check") else names.getJSONObject(0).get("check")
                        if (check == "C") {
                            // Later searches send this byNumberId value as mobUserId, and
                            // NormalUserProfile passes it to the editor as the id.
                            MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")
                        }
                        val resultIntent: Intent
                        // The intent is assigned in exactly one branch, chosen by the same
                        // packType test that picked names.
                        if (myObj.has("packType")) {
                            resultIntent = Intent(context, newSpecialUserSearchResult::class.java)
                            // The premium screen gets the names array under "name", while the
                            // normal screen below gets it under "names".
                            resultIntent.putExtra("name", names.toString())
                            // Each getString throws if its key is missing, so a premium answer
                            // must carry every field read here.
                            resultIntent.putExtra("number", myObj.getString("fullPhone"))
                            resultIntent.putExtra("job", myObj.getString("jobTitle"))
                            resultIntent.putExtra("email", myObj.getString("advEmail"))
                            resultIntent.putExtra("gender", myObj.getString("advGender"))
                            resultIntent.putExtra("photos", myObj.getString("photoStr"))
                            resultIntent.putExtra("id", myObj.getString("userId"))
                            resultIntent.putExtra("address", myObj.getString("address"))
                            resultIntent.putExtra("company", myObj.getString("company"))
                            resultIntent.putExtra("code", ccode)
                            resultIntent.putExtra("cname", cname)
                            resultIntent.putExtra("description", myObj.getString("description"))
                        } else {
                            resultIntent = Intent(context, NewResultActivity::class.java)
                            resultIntent.putExtra("names", names.toString())
                            resultIntent.putExtra("number", myObj.getString("fullPhone"))
                            resultIntent.putExtra("code", ccode)
                            resultIntent.putExtra("cname", cname)
                        }
                        // These are written only for a non-empty success, just before the screen
                        // opens; lastName holds the cname that onCreateView restores.
                        MyPreferenceManager.saveToSharedPreferences(context, Constants.latestSearch, Constants.byNum)
                        MyPreferenceManager.saveToSharedPreferences(context, Constants.latestCode, ccode)
                        MyPreferenceManager.saveToSharedPreferences(context, Constants.lastName, cname)
                        context.startActivity(resultIntent)
                    }
                    "4000" -> {
                        // Only the exact text "No session" acts; other "4000" answers and other
                        // codes do nothing visible.
                        if (json.getString("result") == "No session") {
                            context.startActivity(Intent(context, LoginActivity::class.java))
                            TastyToast.makeText(context, context.getString(R.string.login_again), TastyToast.LENGTH_LONG, TastyToast.INFO).show()
                        }
                    }
                }
            }

            // Request errors are logged only; the user sees no message.
            override fun onWsError(commandType: CommandTypes, error: String) {
                Log.e("search error", error)
            }
        })
    }
}
