/*
 * Collects a special user's name, job, email, gender and phone number, checks them when the
 * register button is clicked, and sends them to the server as an encrypted JSON payload. onCreate
 * asks for SMS permissions and calls initView, which sets up the fields and picks the mode:
 * "fromEdit" when the launching intent carries that extra, otherwise "fromUpgrade". onClick copies
 * the fields into member variables, validates them, shows a progress dialog and calls
 * sendSpecialUserData. That method builds the payload and hands it to sendUpdateRequest or
 * sendUpgradeRequest according to the mode. Their callbacks read the same member variables with
 * !!, dismiss the dialog, and on code "200" store the data in shared preferences and move to the
 * next screen.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.hbb20.CountryCodePicker
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.utils.Validator
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * One screen serves both editing an existing special user and upgrading to one, and the status
 * field keeps the two flows apart.
 */
class SpecialUserActivity : BaseActivity(), View.OnClickListener {

    /**
     * Dialing code for the selected country. initView replaces it with the SIM-based lookup, which
     * can be "", and the picker listener replaces it again when the user picks a country.
     */
    var code: String = "966"
    /**
     * ISO name code of the country picked in the picker. It stays "SA" until a country is picked,
     * and onClick refuses to send while it is empty.
     */
    var countryNameCode: String = "SA"
    /**
     * userName, email, number, gender and job are filled by onClick before any request is sent.
     * The response callbacks read them with !!, so they must be set before either send method
     * runs.
     */
    var userName: String? = null
    var email: String? = null
    var number: String? = null
    var gender: String? = null
    var job: String? = null
    /**
     * Bound to R.id.ccp2 in both branches of initView, so initView's later ccp!! calls need one of
     * those branches to run first.
     */
    var ccp: CountryCodePicker? = null
    /**
     * Either "fromEdit" or "fromUpgrade". It selects where packType is read from and which
     * endpoint sendSpecialUserData calls.
     */
    var status: String? = null
    /**
     * SIM country ISO, read again on every send. When it is null or empty the payload falls back
     * to "SA".
     */
    private var simCC: String? = null
    /**
     * Created in onClick just before sending, and dismissed by the request callbacks on every
     * response path.
     */
    private var progressDialog: MaterialDialog? = null
    var nameMap: Map<String, String> = mutableMapOf<String, String>()
    /**
     * Checked in onCreate and requested there if any of these permissions is not granted.
     */
    var SMSPERMISSION = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)

    /**
     * Needs setContentView to have run, because every view it touches is looked up with
     * findViewById.
     */
    private fun initView() {
        // Uses the SIM country to set the starting dialing code. If no entry in the table matches,
        // code becomes "".
        code = GetCountryZipCode()
        val caflanding = ResourcesCompat.getFont(this, R.font.font)
        val textView = findViewById<TextView>(R.id.textView)
        textView.typeface = caflanding
        val textView4 = findViewById<TextView>(R.id.textView4)
        textView4.typeface = caflanding

        // In edit mode the form is prefilled from the extras and the phone number is locked. The
        // number cannot be changed here, so the same number is sent back.
        if (intent.hasExtra("fromEdit")) {
            if (intent.extras!!.containsKey("fromEdit")) {
                status = "fromEdit"
                ccp = findViewById(R.id.ccp2)

                // All four values come from extras under the same Constants keys that the send
                // callbacks later use in shared preferences.
                val job = intent.extras!!.getString(Constants.SPECIAL_USER_JOB)
                val email = intent.extras!!.getString(Constants.SPECIAL_USER_EMAIL)
                val num = intent.extras!!.getString(Constants.SPECIAL_USER_NUMBER)
                val name = intent.extras!!.getString(Constants.SPECIAL_USER_NAME)
                findViewById<EditText>(R.id.et_special_user_number).setText(num)
                findViewById<EditText>(R.id.et_special_user_job).setText(job)
                findViewById<EditText>(R.id.et_special_user_name).setText(name)
                findViewById<EditText>(R.id.et_special_user_email).setText(email)
                val textView4 = findViewById<TextView>(R.id.textView4)
                textView4.visibility = View.INVISIBLE
                // Turning off focus, the cursor and the key listener makes the number field
                // read-only while it still shows the prefilled number.
                findViewById<EditText>(R.id.et_special_user_number).isFocusable = false
                findViewById<EditText>(R.id.et_special_user_number).isEnabled = false
                findViewById<EditText>(R.id.et_special_user_number).isCursorVisible = false
                findViewById<EditText>(R.id.et_special_user_number).keyListener = null
                val acceptButton = findViewById<Button>(R.id.btn_special_user_complete_register)
                acceptButton.text = getString(R.string.save)
                findViewById<EditText>(R.id.et_special_user_number).setBackgroundColor(Color.TRANSPARENT)
                findViewById<EditText>(R.id.et_special_user_number).keyListener = null
                // With the picker hidden, its country-change listener cannot fire, so code and
                // countryNameCode keep their starting values in edit mode.
                ccp!!.visibility = View.INVISIBLE
            }
        } else {
            // Any launch without the "fromEdit" extra is treated as an upgrade.
            status = "fromUpgrade"
            ccp = findViewById(R.id.ccp2)
        }

        val btnAccept = findViewById<Button>(R.id.btn_special_user_complete_register)
        btnAccept.typeface = caflanding

        // Set in code, so these input types override whatever the layout declares.
        findViewById<EditText>(R.id.et_special_user_email).inputType =
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        findViewById<EditText>(R.id.et_special_user_number).inputType =
                InputType.TYPE_CLASS_PHONE

        // Prefill the number field with the picked country's dialing code and move the cursor after it
        ccp!!.setOnCountryChangeListener {
            // For example, picking Egypt sets code to "20" and countryNameCode to "EG". The number
            // field then becomes "20" with the cursor at position 2.
            code = ccp!!.selectedCountryCode
            countryNameCode = ccp!!.selectedCountryNameCode
            val numberField = findViewById<EditText>(R.id.et_special_user_number)
            numberField.gravity = Gravity.LEFT
            numberField.setText(code)
            // The keyboard is opened after a 50 ms delay, which gives the field time to take the
            // new text.
            numberField.postDelayed({
                val editText = findViewById<EditText>(R.id.et_special_user_number)
                Utils.showKeyboard(editText, this)
            }, 50)
            // post runs the selection change on a later message, once setText has been applied, so
            // the cursor lands after the dialing code.
            numberField.post {
                findViewById<EditText>(R.id.et_special_user_number).setSelection(code.length)
            }
        }

        btnAccept.setOnClickListener(this)


        // For Arabic, only the female radio button is switched to right-to-left. The number field
        // stays left-aligned so the digits read the same way in every locale.
        if (Locale.getDefault().language == "ar") {
            val female = findViewById<RadioButton>(R.id.female)
            female.layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<EditText>(R.id.et_special_user_number).gravity = Gravity.LEFT

        }
    }


    /**
     * Only userName, job, email, gender and number go into the payload. The code and
     * countryNameCode arguments are not read here.
     */
    private fun sendSpecialUserData(
        code: String,
        countryNameCode: String,
        userName: String,
        job: String,
        email: String,
        gender: String,
        number: String
    ) {
        // userId and token come from shared preferences, saved there by other screens, and go into
        // the payload unchanged.
        val userId = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)

        // The number is saved before the network check, so it is stored even if no request is
        // sent.
        MyPreferenceManager.saveToSharedPreferences(this,Constants.SPECIAL_USER_NUMBER,number)

        val tm = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        simCC = tm.simCountryIso


        val dataJSONObject = JSONObject()


        // The edit flow takes packType from PACKAGE_ID, and the upgrade flow takes it from
        // recentUpgradedPackage. Both branches set countryId the same way.
        if (status == "fromEdit"){
            val tm = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.simCountryIso
            dataJSONObject.put("packType", MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID))
            var country: String? = MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_CountryName)


            Log.e("name", country)

            // A SIM reporting "eg" sends "eg" as it is. An absent SIM country sends "SA".
            if (simCC!=null && !simCC!!.isEmpty()){
                dataJSONObject.put("countryId", simCC)
            }else{
                dataJSONObject.put("countryId", "SA")

            }


        }else{
            dataJSONObject.put("packType", MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage))

            if (simCC!=null && !simCC!!.isEmpty()){
                dataJSONObject.put("countryId", simCC)
            }else{
                dataJSONObject.put("countryId", "SA")

            }

        }
        dataJSONObject.put("token", token)
        dataJSONObject.put("phoneNo", number)
        dataJSONObject.put("userId", userId)
        dataJSONObject.put("contName", userName)
        dataJSONObject.put("jobTitle", job)
        dataJSONObject.put("advEmail", email)
        dataJSONObject.put("advGender", gender)
        // langId is the device language code, such as "ar" or "en", and not a choice made inside
        // the app.
        dataJSONObject.put("langId", Locale.getDefault().language)

        // The whole payload is encrypted as one string. The response is decrypted the same way in
        // the callbacks.
        val encryptedStringJsonObject = DataEncryption.encrypt(dataJSONObject.toString())

        Log.e("json", encryptedStringJsonObject)
        // Connectivity is checked again here, even though onClick already checked it before
        // showing the dialog.
        if (!Utils.haveNetworkConnection(this)) {
            TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            return
        } else {
            if (status == "fromEdit") {
                sendUpdateRequest(encryptedStringJsonObject)
            } else {
                sendUpgradeRequest(encryptedStringJsonObject)
            }
        }

    }


    /**
     * Sends the encrypted edit payload. On success it refreshes the stored special-user fields and
     * opens SoecialUserSearchActivity.
     */
    private fun sendUpdateRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this@SpecialUserActivity).sendUpdateRequest(
            this,
            encryptedStringJsonObject,
            object : ApisCallback {
                override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                    Log.e("response", DataEncryption.decrypt(responseData))
                    // The response body is decrypted and then parsed as JSON, and the "code" field
                    // is compared as the string "200".
                    val response = JSONObject(DataEncryption.decrypt(responseData))
                    Log.e("call response", response.toString())
                    val code = response.getString("code")
                    when (code) {
                        "200" -> {
                            progressDialog?.dismiss()
                            val searchIntent = Intent(this@SpecialUserActivity, SoecialUserSearchActivity::class.java)
                            // The stored values come from the member fields filled in onClick, not
                            // from the views, so they match what was sent.
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.NUM, number)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_EMAIL, email!!)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_JOB, job!!)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_NAME, userName!!)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_GENDER, gender!!)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_NUMBER, number!!)
                            TastyToast.makeText(
                                    this@SpecialUserActivity,
                                    getString(R.string.data_updated),
                                    TastyToast.LENGTH_LONG,
                                    TastyToast.SUCCESS
                            ).show()
                            startActivity(searchIntent)
                            // finish() takes this screen off the back stack, so pressing back from
                            // the search screen does not return to the form.
                            finish()
                        }
                        else -> {
                            // On any code other than "200", the server's "result" text is shown
                            // and the user stays on the form.
                            TastyToast.makeText(
                                    this@SpecialUserActivity,
                                    response.getString("result"),
                                    TastyToast.LENGTH_LONG,
                                    TastyToast.ERROR
                            ).show()
                            progressDialog?.dismiss()
                        }
                    }

                }

                // Server errors are only logged. The dialog closes and no message is shown to the
                // user.
                override fun onServerError(commandType: CommandTypes, responseStr: String) {
                    progressDialog?.dismiss()
                    Log.e("Error", responseStr)
                }
            })
    }

    /**
     * Sends the encrypted upgrade payload. On success it records the pending verification state
     * and opens ReceiveActivationCodeActivity with the number as the "num" extra.
     */
    private fun sendUpgradeRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this@SpecialUserActivity).sendUpgradeData(
            this,
            encryptedStringJsonObject,
            object : ApisCallback {
                override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                    Log.e("response", DataEncryption.decrypt(responseData))
                    val response = JSONObject(DataEncryption.decrypt(responseData))
                    Log.e("call response", response.toString())
                    val code = response.getString("code")
                    when (code) {
                        "200" -> {
                            TastyToast.makeText(
                                this@SpecialUserActivity,
                                getString(R.string.verifyanyTime),
                                TastyToast.LENGTH_LONG,
                                TastyToast.INFO
                            ).show()
                            progressDialog?.dismiss()
                            val codeIntent = Intent(this@SpecialUserActivity, ReceiveActivationCodeActivity::class.java)
                            // The number is read from the field again here, and in edit mode that
                            // field is read-only.
                            codeIntent.putExtra("num", findViewById<EditText>(R.id.et_special_user_number).text.toString())
                            // These fixed values, together with INVERIFY set to "upgrade", are
                            // what later screens read to know a verification is pending. They are
                            // written before the activation-code screen starts.
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.inFillingData, "false")
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.PACKST, "7")
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.TEMP_PACK_ID, "5")
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.INVERIFY, "upgrade")
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.NUM,
                                    findViewById<EditText>(R.id.et_special_user_number).text.toString())
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_EMAIL, email!!)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_JOB, job!!)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_NAME, userName!!)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_GENDER, gender!!)
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_NUMBER, number!!)
                            // countryNameCode is the picker's ISO name code, "SA" unless the user
                            // picked another country.
                            MyPreferenceManager.saveToSharedPreferences(
                                    this@SpecialUserActivity, Constants.SPECIAL_USER_CountryName, countryNameCode)
                            TastyToast.makeText(
                                    this@SpecialUserActivity,
                                    getString(R.string.sending_code),
                                    TastyToast.LENGTH_LONG,
                                    TastyToast.SUCCESS
                            ).show()
                            startActivity(codeIntent)
                            finish()

                        }
                        else -> {
                            TastyToast.makeText(
                                    this@SpecialUserActivity,
                                    response.getString("result"),
                                    TastyToast.LENGTH_LONG,
                                    TastyToast.ERROR
                            ).show()
                            progressDialog?.dismiss()
                        }
                    }

                }

                // As in the update flow, an error only logs the response and closes the dialog.
                override fun onServerError(commandType: CommandTypes, responseStr: String) {
                    progressDialog?.dismiss()
                    Log.e("Error", responseStr)
                }
            })
    }


    // Returns the dialing code listed in R.array.CountryCodes ("code,ISO") for the SIM's country, or "" if none matches
    fun GetCountryZipCode(): String {
        // Looks up the dialing code from the SIM country, for example an entry "966,SA" matches a
        // SIM reporting "sa".
        val manager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // simCountryIso is uppercased so that it matches the upper-case ISO part of each table
        // entry.
        val CountryID = manager.simCountryIso.uppercase(Locale.getDefault())
        val countryCodes = resources.getStringArray(R.array.CountryCodes)
        val iterator = countryCodes.iterator()
        while (iterator.hasNext()) {
            val currentString = iterator.next()
            // Each entry is split at commas. parts[0] is the dialing code and parts[1] the ISO
            // code, and each entry needs both.
            val parts = currentString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val matches = parts[1].trim { it <= ' ' } == CountryID.trim { it <= ' ' }
            // The first matching entry wins, so if an ISO code appears twice, the earlier line in
            // the array decides.
            if (matches) {
                return parts[0]
            }
        }
        return ""
    }


    /**
     * super.onBackPressed already closes the activity, and finish() is called after it as well.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onClick(v: View?) {
        // Compares by identity with the register button, so clicks from any other view are
        // ignored.
        if (v === findViewById<Button>(R.id.btn_special_user_complete_register)) {
            if (!Utils.haveNetworkConnection(this)) {
                TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }
            email = findViewById<EditText>(R.id.et_special_user_email).text.toString()
            number = findViewById<EditText>(R.id.et_special_user_number).text.toString()
            // Any state other than "male" checked gives "f", including when no radio button is
            // checked.
            gender = if (findViewById<RadioGroup>(R.id.rg_radio_group).checkedRadioButtonId == R.id.male) "m" else "f"
            userName = findViewById<EditText>(R.id.et_special_user_name).text.toString()
            job = findViewById<EditText>(R.id.et_special_user_job).text.toString()

            // Checks run in a fixed order and stop at the first failure. The email check only runs
            // when an email was entered, and Validator returns "" for a valid address.
            if (userName!!.isEmpty()) {
                Toast.makeText(this, getString(R.string.name_missed), Toast.LENGTH_LONG).show()
                return
            } else if (number!!.isEmpty()) {
                Toast.makeText(this, getString(R.string.num_missed), Toast.LENGTH_LONG).show()

                return
            } else if (email!!.isNotEmpty() && Validator.validateEmail(email!!) != "") {
                Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show()
                return
            } else if (number!!.length < 9 || number!!.length > 12) {
                // Instead of a toast, the field is cleared and the error is shown as a red hint.
                findViewById<EditText>(R.id.et_special_user_number).setText("")
                findViewById<EditText>(R.id.et_special_user_number).hint =
                        getString(R.string.wrong_number)
                findViewById<EditText>(R.id.et_special_user_number).setHintTextColor(Color.RED)
                return
            } else if (!PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                TastyToast.makeText(
                    this@SpecialUserActivity,
                    getString(R.string.not_valid_number),
                    TastyToast.LENGTH_LONG,
                    TastyToast.SUCCESS
                ).show()
                return
            } else if (countryNameCode.isEmpty()) {
                findViewById<EditText>(R.id.et_special_user_number).setText("")
                findViewById<EditText>(R.id.et_special_user_number).hint = getString(R.string.select_code)
                findViewById<EditText>(R.id.et_special_user_number).setHintTextColor(Color.RED)
                return
            } else {
                // The dialog is shown before the request starts. Each callback path dismisses it.
                progressDialog =
                    MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0).show()
                // The !! calls are guaranteed to pass here, because all five values were assigned
                // from the views earlier in this method.
                sendSpecialUserData(code, countryNameCode, userName!!, job!!, email!!, gender!!, number!!)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_special_user)
        // The permission request is asynchronous, so initView runs without waiting for the user's
        // answer.
        if (!Utils.hasPermissions(this, *SMSPERMISSION)) {
            Utils.requestPermissions(this@SpecialUserActivity, Constants.REQUEST_SMS, *SMSPERMISSION)
        }
        initView()
    }
}
