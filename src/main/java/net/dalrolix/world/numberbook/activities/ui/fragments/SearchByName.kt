/*
 * Looks up contacts by name within a chosen country and opens the matches. onCreateView restores
 * the country of the last successful name search into the picker. onClick validates the name and
 * fills ccode, cname and name. It builds a JSON request with the user id, country, name, token and
 * dialling code, then sends it encrypted through BusinessController.searchByName. The callback
 * decrypts the answer. A non-empty "200" result records the search in preferences and starts
 * SearchByNameResult. A "4000" answer of "No session" sends the user back to LoginActivity.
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
import net.dalrolix.world.numberbook.activities.ui.SearchByNameResult
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * Search by name: a name and a country go to searchbyname, and the matches (an array of contName
 * and phoneNo) open in SearchByNameResult.
 */
class SearchByName : Fragment(), View.OnClickListener {
    /**
     * Bound in onCreateView; onClick uses !! and so needs the view to exist.
     */
    var ccp: CountryCodePicker? = null
    var etName: EditText? = null
    /**
     * ccode, cname and name are set in onClick and read later by the callback for preferences and
     * extras.
     */
    var ccode = ""
    var cname = ""
    var name = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_by_name, container, false)
        ccp = view.findViewById(R.id.ccp_search_name)
        etName = view.findViewById(R.id.et_search_name)
        // The country of the last name search is kept until SearchFragment or MainScreen clears it.
        val lastNameByName = MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.lastNameByName)
        if (lastNameByName != "") {
            ccp!!.setCountryForNameCode(lastNameByName)
        }
        view.findViewById<Button>(R.id.btn_search_name).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View?) {
        // The name is trimmed, so whitespace alone counts as missing.
        name = etName!!.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(activity!!, getString(R.string.name_missed), Toast.LENGTH_LONG).show()
            return
        }
        ccode = ccp!!.selectedCountryCode
        cname = ccp!!.selectedCountryNameCode
        val searchData = JSONObject()
        // A PACKAGE_ID of "1" sends an empty mobUserId; any other stored value sends the
        // byNumberId value.
        if (MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.PACKAGE_ID) != "1") {
            searchData.put("mobUserId", MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.byNumberId))
        } else {
            searchData.put("mobUserId", "")
        }
        // countryId is the lowercased name code and countryKey the dialling code, e.g. "eg" and
        // "20".
        searchData.put("countryId", cname.lowercase(Locale.getDefault()))
        searchData.put("contName", name)
        searchData.put("token", MyPreferenceManager.getFromSharedPreferences(activity!!, Constants.RTOKEN))
        searchData.put("countryKey", ccode)
        // The network is checked only after the fields and JSON are filled, so an offline tap
        // still updates ccode, cname and name.
        if (!Utils.haveNetworkConnection(activity!!)) {
            TastyToast.makeText(activity!!, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            return
        }
        sendSearchRequest(DataEncryption.encrypt(searchData.toString()))
    }

    private fun sendSearchRequest(encryptedStringJsonObject: String) {
        // The activity is taken once here, and the callback uses this context even if the fragment
        // detaches before it runs.
        val context = activity!!
        BusinessController.getInstance(context).searchByName(context, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                val json = JSONObject(DataEncryption.decrypt(responseData))
                when (json.getString("code")) {
                    "200" -> {
                        val data = json.getJSONArray("result")
                        // No matches shows a toast; nothing is stored and no screen opens.
                        if (data.length() == 0) {
                            TastyToast.makeText(context, context.getString(R.string.no_data_found), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                            return
                        }
                        // Preferences are written only for a non-empty success. latestSearch
                        // records a name search, and lastNameByName is what onCreateView restores.
                        MyPreferenceManager.saveToSharedPreferences(context, Constants.latestSearch, Constants.byName)
                        MyPreferenceManager.saveToSharedPreferences(context, Constants.latestCodeByName, ccode)
                        MyPreferenceManager.saveToSharedPreferences(context, Constants.lastNameByName, cname)
                        val resultIntent = Intent(context, SearchByNameResult::class.java)
                        // The result array goes through as JSON text, together with the name and
                        // country used for the search.
                        resultIntent.putExtra("data", data.toString())
                        resultIntent.putExtra("name", name)
                        resultIntent.putExtra("ccode", ccode)
                        resultIntent.putExtra("cname", cname)
                        context.startActivity(resultIntent)
                    }
                    "4000" -> {
                        // Only the exact text "No session" acts. Other "4000" answers and all
                        // other codes are ignored with no message.
                        if (json.getString("result") == "No session") {
                            context.startActivity(Intent(context, LoginActivity::class.java))
                            TastyToast.makeText(context, context.getString(R.string.login_again), TastyToast.LENGTH_LONG, TastyToast.INFO).show()
                        }
                    }
                }
            }

            // Server errors are logged only; the user sees no feedback.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                Log.e("Error", responseStr)
            }
        })
    }
}
