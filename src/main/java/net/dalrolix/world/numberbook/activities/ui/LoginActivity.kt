/*
 * Sends the user's phone number for sign-in and, once the server accepts it, opens the
 * activation-code screen. onClick checks the network, builds the international number and fills a
 * JSON object. It then shows a progress dialog and passes the encrypted JSON to
 * BusinessController.registerByPhone. The anonymous ApisCallback decrypts the answer. On code
 * "200" it stores the number and the returned userId in preferences before starting
 * RecieveActivationCodeForPhoneLog. code and number are fields because the callback runs after
 * onClick returns and reads the values of the click that sent the request.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.hbb20.CountryCodePicker
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * Sign in by phone: the number with its country goes to loguserphone2, and the code screen opens
 * with the user id the server answers.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Bound in onCreate; onClick dereferences both with !!, so it relies on onCreate having run
     * first.
     */
    var ccp: CountryCodePicker? = null
    var etNumber: EditText? = null
    /**
     * Written in onClick and read again in the success callback for the preferences and the intent
     * extras.
     */
    var code: String = ""
    var number: String = ""
    /**
     * Created on each send and dismissed in both callback paths; the safe call covers a callback
     * arriving without a dialog.
     */
    private var progressDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ccp = findViewById(R.id.ccp_login)
        etNumber = findViewById(R.id.et_login_number)
        findViewById<Button>(R.id.btn_login).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The network is checked before any input is read, so an offline tap leaves code and
        // number unchanged.
        if (!Utils.haveNetworkConnection(this)) {
            TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            return
        }
        // The number is sent in international form without "+": the dialling code, then the local
        // number without its leading 0, e.g. "20" and "0100 123 4567" give "201001234567".
        val localNumber = etNumber!!.text.toString().replace(" ", "").trimStart('0')
        // Input made only of spaces and zeros, such as "0 00", trims to empty and is reported as a
        // missing number.
        if (localNumber.isEmpty()) {
            Toast.makeText(this, getString(R.string.num_missed), Toast.LENGTH_LONG).show()
            return
        }
        code = ccp!!.selectedCountryCode
        number = code + localNumber
        // The length covers dialling code plus local digits. "20" + "1234567" gives 9 and passes,
        // while "20" + "123456" gives 8 and is rejected.
        if (number.length < 9) {
            Toast.makeText(this, getString(R.string.wrong_number), Toast.LENGTH_LONG).show()
            return
        }
        val dataJsonObject = JSONObject()
        dataJsonObject.put("phoneNo", number)
        // The picker's name code is lowercased with the device locale, e.g. "EG" becomes "eg";
        // countryKey carries the dialling code such as "20".
        dataJsonObject.put("countryId", ccp!!.selectedCountryNameCode.lowercase(Locale.getDefault()))
        dataJsonObject.put("countryKey", code)
        // The language is taken from the device locale, not from any in-app language setting.
        dataJsonObject.put("langId", Locale.getDefault().language)
        Log.e("login params :", dataJsonObject.toString())
        progressDialog = MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0).show()
        // The server receives only the encrypted JSON text, and the answer is decrypted in the
        // same way before parsing.
        sendLoginRequest(DataEncryption.encrypt(dataJsonObject.toString()))
    }

    private fun sendLoginRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this).registerByPhone(this, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                progressDialog?.dismiss()
                // The answer is JSON after decryption. JSONObject throws JSONException if the
                // decrypted text is not a JSON object.
                val response = JSONObject(DataEncryption.decrypt(responseData))
                Log.e("login response", response.toString())
                // Every code other than "200" falls to the failure toast, and nothing is stored.
                when (response.getString("code")) {
                    "200" -> {
                        // The user id is read from result.res.userId. getJSONObject and getString
                        // throw if any level is missing.
                        val res = response.getJSONObject("result").getJSONObject("res")
                        val id = res.getString("userId")
                        // NormalUserProfile later shows this key as the mobile number, so it holds
                        // the full form, e.g. "201001234567".
                        MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.SPECIAL_USER_NUMBER_byNumber, number)
                        MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.DATABASE_ID, id)
                        val intent = Intent(this@LoginActivity, RecieveActivationCodeForPhoneLog::class.java)
                        // Each extra is passed as a string, including the "true" flag.
                        intent.putExtra("verifynum", "true")
                        intent.putExtra("number", number)
                        intent.putExtra("code", code)
                        intent.putExtra("id", id)
                        startActivity(intent)
                    }
                    else -> {
                        TastyToast.makeText(this@LoginActivity, getString(R.string.sending_failed), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                    }
                }
            }

            // A server error only closes the dialog and logs; the user gets no message and can tap
            // again.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                Log.e("Error", responseStr)
            }
        })
    }
}
