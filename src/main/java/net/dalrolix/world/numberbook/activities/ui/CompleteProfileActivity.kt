/*
 * Collects or edits a user's profile, sends it encrypted to the server and, on success, stores the
 * returned session data and opens the main screen. onCreate fills the form from intent extras when
 * a "name" extra is present. The save button's onClick reads the form into the activity's
 * properties, checks the network and a non-blank name, and calls prepareRegistrationRequest. That
 * method builds the JSON, caches the fields in preferences, hands the encrypted text to
 * sendProfileData and shows a progress dialog. The server callback later reads the same
 * properties, so they must be set by onClick before any request is sent.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputEditText
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONObject

class CompleteProfileActivity : BaseActivity(), View.OnClickListener {
    private var toolbar: Toolbar? = null
    private var progressDialog: MaterialDialog? = null
    /**
     * Holds the launching intent so the extras can be read repeatedly in onCreate.
     */
    var from: Intent? = null
    /**
     * These properties stay null until the first save click and are reread by the success callback
     * to store the profile locally.
     */
    var fullName: String? = null
    var address: String? = null
    var gender: String? = null
    var email: String? = null
    var job: String? = null
    var company: String? = null
    var description: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_complete_profile)

        toolbar = findViewById(R.id.toolbar)
        val toolbarTitle = toolbar!!.findViewById<TextView>(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        title = ""
        toolbarTitle.text = getString(R.string.profile)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)



        from = getIntent();

        // Without a "name" extra the form starts empty and only the click listener below is wired.
        if (from!!.hasExtra("name")) {

            // An "edit" extra only relabels the button; the save path is the same either way.
            if (from!!.hasExtra("edit")) {
                val btnSave=findViewById<Button>(R.id.btn_save)
                btnSave.setText(getString(R.string.save));
            }

            // The literal text "null" in an extra is treated as no value and shown as an empty
            // field.
            val name =        if (from!!.getStringExtra("name").equals("null")) "" else from!!.getStringExtra("name")

            val userAddress = if(from!!.getStringExtra("address").equals("null"))  "" else from!!.getStringExtra("address")
            val userEmail = if (from!!.getStringExtra("email").equals("null")) "" else from!!.getStringExtra("email")
            val userJob = if (from!!.getStringExtra("job").equals("null")) "" else from!!.getStringExtra("job")
            val userCompany = if (from!!.getStringExtra("company").equals("null")) "" else from!!.getStringExtra("company")
            val gender = from!!.getStringExtra("gender")
            var userDesc: String? = ""

            // Only "M" or "m" selects male; any other value, including a missing extra, selects
            // female.
            if (gender.equals("M") || gender.equals("m")) {
                val male = findViewById<RadioButton>(R.id.male)
                male.isChecked = true
            } else {
                val female = findViewById<RadioButton>(R.id.female)
                female.isChecked = true
            }
            // The description stays empty unless the extra is present and is not the text "null".
            if (!from!!.getStringExtra("description").equals("null")) {
                userDesc = from!!.getStringExtra("description")
            }
            val desc = findViewById<TextInputEditText>(R.id.et_desc)
            desc.setText(userDesc)

            val first = findViewById<TextInputEditText>(R.id.et_first_name)

            val second = findViewById<TextInputEditText>(R.id.et_second_name)
            val etEmail = findViewById<TextInputEditText>(R.id.et_email)


            val etJob = findViewById<TextInputEditText>(R.id.et_job)

            val etCompany = findViewById<TextInputEditText>(R.id.et_company)

            val address = findViewById<TextInputEditText>(R.id.et_address)

            // splitName runs twice on the same input and gives the same pair, so each field gets
            // its half.
            first.setText(splitName(name).first)
            second.setText(splitName(name).second)
            etEmail.setText(userEmail)
            etJob.setText(userJob)
            etCompany.setText(userCompany)
            address.setText(userAddress)

        }
        // The listener is attached whether or not the form was prefilled.
        val btn = findViewById<Button>(R.id.btn_save)
        btn.setOnClickListener(this)

    }
    // Splits at the first space: first name before it, the rest after it
    private fun splitName(intentName: String?): Pair<String, String> {
        var first = ""
        var second = ""
        // A null name throws here because of the non-null assertion.
        val nameLength = intentName!!.length
        var i = 0
        while (i < nameLength) {
            // For "ab cd ef" the loop gathers "ab" into first, then stops at index 2 and takes "cd
            // ef" as second; with no space the whole string is first and second stays empty, and a
            // leading space leaves first empty.
            if (intentName[i] == ' ') {
                second = intentName.substring(i + 1, intentName.length)
                break
            } else {
                first += intentName[i]
            }
            i++
        }
        return Pair(first, second)
    }

    private fun prepareRegistrationRequest(numberId: String?, fullName: String, email: String, gender: String, address: String, job: String, company: String, description: String) {


        val jsonObject = JSONObject()
        // The user id comes from the "id" extra, not from numberId; if that extra is missing,
        // org.json drops the key because the value is null.
        jsonObject.put("userId", intent.getStringExtra("id"))
        jsonObject.put("fullName", fullName)
        jsonObject.put("jobTitle", job)
        jsonObject.put("gender", gender)
        jsonObject.put("company", company)
        jsonObject.put("email", email)
        jsonObject.put("address", address)
        jsonObject.put("description", description)

        // The fields are cached before the request goes out, so the preferences hold them even
        // when the server rejects the update or the call fails.
        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity,Constants.byNumberId,numberId)
        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity,Constants.NORMAL_USER_NAME,fullName)
        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity,Constants.byNumberAddress,address)
        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity,Constants.byNumberGender,gender)
        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity,Constants.byNumberEmail,email)
        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity,Constants.byNumberJob,job)
        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity,Constants.byNumberCompany,company)
        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity,Constants.byNumberDescription,description)
        Log.e("jsonObject.toString()", jsonObject.toString())
        // The whole JSON text is encrypted before sending; the response comes back encrypted too
        // and is decrypted in the callback.
        sendProfileData(DataEncryption.encrypt(jsonObject.toString()))
        // The wait dialog is created after the request is dispatched; both callbacks dismiss it.
        progressDialog = MaterialDialog.Builder(this@CompleteProfileActivity)
                .content(R.string.please_wait)
                .progress(true, 0).show()

    }

    private fun sendProfileData(encryptedJsonObject: String) {
        BusinessController.getInstance(this@CompleteProfileActivity).completeProfile(this@CompleteProfileActivity, encryptedJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                progressDialog?.dismiss()
                // The decrypted response must be JSON with a string "code"; parsing or missing
                // keys throw JSONException.
                val decryptedData = DataEncryption.decrypt(responseData)
                val response = JSONObject(decryptedData)
                // Codes not listed here only dismiss the dialog and show nothing.
                when (response.getString("code")) {
                    "200" -> {
                        // The session data sits under result.res; a missing "token", "pckgType" or
                        // "photoStr" throws before anything is stored.
                        val result = response.getJSONObject("result")
                        val res = result.getJSONObject("res")
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.RTOKEN, res.getString("token"))
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.PACKAGE_ID, res.getString("pckgType"))
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.USER_PHOTOS, res.getString("photoStr"))
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.LOGIN_TYPE, "number")
                        // These values come from the properties set in onClick, not from the
                        // server response; the description is not stored again here because
                        // prepareRegistrationRequest already saved it.
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.NORMAL_USER_NAME, fullName)
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberAddress, address)
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberGender, gender)
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberEmail, email)
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberJob, job)
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, Constants.byNumberCompany, company)
                        MyPreferenceManager.saveToSharedPreferences(this@CompleteProfileActivity, "logged", "true")
                        // The main screen is opened on top; this activity is not finished.
                        startActivity(Intent(this@CompleteProfileActivity, MainScreen::class.java))
                    }
                    "4004" -> {
                        TastyToast.makeText(this@CompleteProfileActivity, getString(R.string.badword), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                    }
                    "4001" -> Log.e("validationError", "validation error")

                    "4000" -> TastyToast.makeText(this@CompleteProfileActivity, "Database Error", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }

            }

            // Any transport or server failure dismisses the dialog and shows a generic server
            // error.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                TastyToast.makeText(this@CompleteProfileActivity, getString(R.string.error_server), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            }
        })

    }

    override fun onClick(btn: View?) {
        // The clicked view is matched against the save button by identity.
        val btnSave = findViewById<Button>(R.id.btn_save)
        if (btn == btnSave) {
            // With no network nothing is sent and no dialog appears.
            if (!Utils.haveNetworkConnection(this@CompleteProfileActivity)) {
                TastyToast.makeText(this@CompleteProfileActivity, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
            } else {

                val et_email = findViewById<TextInputEditText>(R.id.et_email)
                val et_company =findViewById<TextInputEditText>(R.id.et_company)
                val et_address = findViewById<TextInputEditText>(R.id.et_address)
                val rg = findViewById<RadioGroup>(R.id.rg_radio_group)
                // The sent code is lowercase "m" or "f"; any state other than male checked,
                // including none checked, gives "f".
                gender = if (rg.getCheckedRadioButtonId() == R.id.male) "m" else "f"
                // The names are joined with one space, so first "ab" and an empty second name give
                // "ab " with a trailing space.
                fullName = findViewById<TextInputEditText>(R.id.et_first_name).text.toString() + " " + findViewById<TextInputEditText>(R.id.et_second_name).text.toString()
                job =   findViewById<TextInputEditText>(R.id.et_job).text.toString()
                description =   findViewById<TextInputEditText>(R.id.et_desc).text.toString()

                email=et_email.text.toString()
                company=et_company.text.toString()
                address=et_address.text.toString()
                // Two empty name fields produce " ", which trims to empty and stops the save with
                // a toast.
                if (fullName!!.trim().isEmpty()) {

                    Toast.makeText(this@CompleteProfileActivity, getString(R.string.name_missed), Toast.LENGTH_LONG).show()
                    return
                }
                // The number id is read from preferences and passed through as-is, even if null.
                val numberId = MyPreferenceManager.getFromSharedPreferences(this@CompleteProfileActivity, Constants.byNumberId)

                // All these properties were assigned non-null strings a few lines above.
                prepareRegistrationRequest(numberId, fullName!!, email!!, gender!!, address!!, job!!, company!!, description!!)
            }
        }
    }


}
