/*
 * Runs a screen where the user confirms a phone number by entering a four-digit code, typed or
 * filled in from an incoming SMS. A complete code is wrapped in a JSON request, encrypted with
 * DataEncryption and sent through BusinessController; a "200" reply updates preference flags and
 * opens SpecialUSerPhotoSelcectActicity. A background thread counts to 60 on a donut ring and a
 * counter, then shows the resend link, whose handler restarts the countdown and sends an encrypted
 * resend request. progressCount is shared by that thread and the UI handlers that reset it. On
 * resume, the first countdown and SMS auto-fill are set up only when the PACKST preference reads
 * "7".
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.github.lzyzsd.circleprogress.DonutProgress
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.interfaces.SmsListener
import net.dalrolix.world.numberbook.activities.ui.recievers.SmsReceiver
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * onCreate sets the ring's range and the first resend handler; onResume then installs the pin
 * listener and, under the PACKST check, the countdown and SMS listener.
 */
class UpdateRequestVerificationCode : BaseActivity() {
    var sendOrResend: String = "send"

    /**
     * Nullable because findViewById can return null; every use checks it first.
     */
    var progress: DonutProgress? = null
    /**
     * Created when a full pin is entered and dismissed in both verify callbacks.
     */
    var progressDialog: MaterialDialog? = null
    /**
     * Seconds elapsed in the current countdown, written by the countdown thread and set back to 0
     * on the UI thread by pin entry and resend.
     */
    private var progressCount: Float = 0.toFloat()
    /**
     * Serves both as the ring's maximum and as the tick at which the countdown stops and offers a
     * resend.
     */
    private val pBarMax = 60
    /**
     * Passed to both the permission check and the request, but onRequestPermissionsResult looks
     * only at the first result, RECEIVE_SMS.
     */
    var SMSPERMISSION = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_activation_phone_num)
        Log.e("activity :", "UpdateReceiveActivationCodeActivity")
        progress = findViewById(R.id.donut_progress)
        if (progress != null)
            // With max 60, a progress of 30 fills half the ring.
            progress!!.max = pBarMax

        if (progress != null) {
            progress!!.progress = 0f
        }
        progressCount = 0f
        // The resend link starts visible, so the user can ask for a code before any countdown has
        // run.
        findViewById<TextView>(R.id.tv_resend_code).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_resend_code).setOnClickListener { prepareResendCode() }
    }

    override fun onResume() {
        super.onResume()

        // Installed again on every resume, after onCreate has set up the views it uses.
        findViewById<PinEntryEditText>(R.id.et_code).setOnPinEnteredListener(PinEntryEditText.OnPinEnteredListener { str ->

            if (findViewById<PinEntryEditText>(R.id.et_code).text.toString().length == 4) {
                // Setting progressCount to 0 does not stop a countdown thread that is already
                // running; that thread counts up from 0 again.
                if (progress != null) {
                    progress!!.visibility = View.INVISIBLE
                }

                if (progress != null) {
                    progress!!.progress = 0f
                }
                progressCount = 0f
                findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE
                // The code is read from the field again rather than taken from str, and only a
                // 4-character value gets this far, such as "4821".
                prepareCodeRequest(findViewById<PinEntryEditText>(R.id.et_code).text.toString())

                // The wait dialog is dismissed when the verify response arrives, whatever its code.
                progressDialog = MaterialDialog.Builder(this)
                        .content(R.string.please_wait)
                        .progress(true, 0).show()
            }
        })


        findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE
        // prepareResendCode later reads the phone number back from this TextView, so this text is
        // what a resend request sends.
        findViewById<TextView>(R.id.tv_num).text = MyPreferenceManager.getFromSharedPreferences(this, Constants.NUM)
        var packagestate = MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKST)
        // A missing preference reads as an empty string; "10" is not 7, so the setup branch below
        // is skipped.
        if (packagestate == "") {
            packagestate = "10"
        }
        if (packagestate.toInt() == 7) {
            // Written before anything else in the branch, so later resumes skip it for as long as
            // PACKST stays "1".
            MyPreferenceManager.saveToSharedPreferences(this, Constants.PACKST, "1")

            // With the permission already held, the countdown starts and the listener is bound
            // now; otherwise both wait on the request, and only the listener is bound in
            // onRequestPermissionsResult.
            if (Utils.hasPermissions(this, *SMSPERMISSION)) {
                showProgressbar()

                findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE

                SmsReceiver.bindListener(object : SmsListener {
                    override fun messageReceived(messageText: String) {
                        Log.d("Text", "verification SMS received")

                        // The last four characters of the SMS body are taken as the code; for
                        // "Your code is 4821" that gives "4821".
                        findViewById<PinEntryEditText>(R.id.et_code).setText(messageText.substring(messageText.length - 4, messageText.length))
                        Toast.makeText(this@UpdateRequestVerificationCode, messageText.substring(messageText.length - 4, messageText.length), Toast.LENGTH_LONG).show()
                    }
                })
            } else {
                Utils.requestPermissions(this@UpdateRequestVerificationCode, Constants.REQUEST_SMS, *SMSPERMISSION)
            }

            // Replaces the handler set in onCreate with one that does the same thing.
            findViewById<TextView>(R.id.tv_resend_code).setOnClickListener {
                prepareResendCode()

            }

        }
    }

    /**
     * Each call starts a separate thread that reads and increments the shared progressCount.
     */
    private fun showProgressbar() {
        findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_counter).visibility = View.VISIBLE
        val countdownThread = object : Thread() {

            override fun run() {
                try {
                    // The countdown ticks once per second, and the counter shows 0 through 59.
                    // When the count reaches 60 it is reset to 0 and the loop breaks, so the "<=
                    // pBarMax" bound never ends the loop by itself. A full cycle lasts about 60
                    // seconds.
                    while (progressCount <= pBarMax) {
                        // The views are updated through runOnUiThread because Android views may
                        // only be touched on the main thread.
                        runOnUiThread {
                            if (progress != null)
                                progress!!.progress = progressCount
                            // The float is shown as a whole number, so 12.0 displays as "12".
                            findViewById<TextView>(R.id.tv_counter).text = "" + progressCount.toInt()

                        }
                        Thread.sleep(1000)
                        progressCount += 1f
                        // Exact float equality holds because the count only moves in steps of 1
                        // from 0, and whole numbers up to 60 are exact in a float.
                        if (progressCount == pBarMax.toFloat()) {
                            progressCount = 0f
                            runOnUiThread {
                                if (progress != null)
                                    progress!!.progress = progressCount
                                findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE
                            }
                            // enableResendCode posts to the UI thread itself, so this background
                            // thread can call it directly.
                            enableResendCode()
                            break
                        }
                    }
                } catch (e: InterruptedException) {
                }

            }
        }

        countdownThread.start()
    }

    /**
     * Shows the resend link and sets its click handler to prepareResendCode.
     */
    private fun enableResendCode() {
        runOnUiThread {
            findViewById<TextView>(R.id.tv_resend_code).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_resend_code).setOnClickListener {
                prepareResendCode()

            }
        }

    }

    /**
     * Restarts the countdown first, then builds the resend request from the stored token and user
     * id, the number shown on screen and the device language.
     */
    private fun prepareResendCode() {
        findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE

        if (progress != null)
            progress!!.progress = 0f
        progressCount = 0f
        showProgressbar()
        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val databaseID = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        // Returns the ISO code of the default locale, such as "en" or "ar".
        val language = Locale.getDefault().getLanguage()

        val call_main_obj = JSONObject()
        call_main_obj.put("token", token)
        call_main_obj.put("userId", databaseID)
        call_main_obj.put("phoneNo", findViewById<TextView>(R.id.tv_num).text.toString())
        call_main_obj.put("langId", language)
        val stringJSONObject = call_main_obj.toString()

        reSendCodeRequest(DataEncryption.encrypt(stringJSONObject))
    }


    /**
     * The reply is decrypted and parsed, and its "code" field is compared as a string.
     */
    private fun reSendCodeRequest(encryptedString: String) {
        val businessController = BusinessController.getInstance(this)

        businessController.updateResendRequest(this, encryptedString, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, response: String) {
                Log.e("response", DataEncryption.decrypt(response))
                val responseJson = JSONObject(DataEncryption.decrypt(response))
                Log.e("resend response", responseJson.toString())
                val code = responseJson.getString("code")
                // Nothing is done on "200" because prepareResendCode has already restarted the
                // countdown; codes other than "200" and "4000" get no feedback.
                if (code == "200") {

                } else if (code == "4000") {
                    TastyToast.makeText(this@UpdateRequestVerificationCode, this@UpdateRequestVerificationCode.getString(R.string.number_exceeded), Toast.LENGTH_LONG, TastyToast.ERROR).show()

                }

            }

            // Shows the raw error text from the server to the user.
            override fun onServerError(commandType: CommandTypes, response: String) {
                TastyToast.makeText(this@UpdateRequestVerificationCode, response, Toast.LENGTH_LONG, TastyToast.ERROR).show()
                Log.e("Error", response)
            }
        })
    }

    /**
     * Carries the same fields as the resend request, except that "code" takes the place of
     * "phoneNo".
     */
    private fun prepareCodeRequest(code: String) {
        findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE

        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val databaseID = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        val language = Locale.getDefault().getLanguage()

        val call_main_obj = JSONObject()
        call_main_obj.put("token", token)
        call_main_obj.put("userId", databaseID)
        call_main_obj.put("code", code)
        call_main_obj.put("langId", language)
        val stringJSONObject = call_main_obj.toString()

        sendCodeRequest(DataEncryption.encrypt(stringJSONObject))
    }


    /**
     * On success, the screen is replaced by the next activity; on any failure, the ring and
     * counter are hidden.
     */
    private fun sendCodeRequest(encryptedStringJsonObject: String) {
        val businessController = BusinessController.getInstance(this)

        businessController.updateVerifyRequest(this, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, response: String) {
                Log.e("response", DataEncryption.decrypt(response))
                val responseJson = JSONObject(DataEncryption.decrypt(response))
                Log.e("call response", responseJson.toString())
                val code = responseJson.getString("code")
                // Only the string "200" counts as verified; any other code, including a numeric
                // field read as text, takes the error branch.
                if (code == "200") {

                    if (progressDialog != null) {
                        progressDialog!!.dismiss()
                    }


                    TastyToast.makeText(this@UpdateRequestVerificationCode, this@UpdateRequestVerificationCode.getString(R.string.verified), Toast.LENGTH_LONG, TastyToast.SUCCESS).show()
                    MyPreferenceManager.saveToSharedPreferences(this@UpdateRequestVerificationCode, Constants.TEMP_SPECIAL, "true")
                    MyPreferenceManager.saveToSharedPreferences(this@UpdateRequestVerificationCode, Constants.INVERIFY, "false")
                    // PACKST "0" is not 7, so the countdown and SMS setup in onResume stay off if
                    // this screen is opened again.
                    MyPreferenceManager.saveToSharedPreferences(this@UpdateRequestVerificationCode, Constants.PACKST, "0")
                    startActivity(Intent(this@UpdateRequestVerificationCode, SpecialUSerPhotoSelcectActicity::class.java))
                    // finish removes this screen from the back stack, so Back from the next screen
                    // does not return here.
                    finish()
                } else {
                    // The pin field keeps its value, and the resend link stays hidden unless a
                    // countdown thread still running reaches 60.
                    progressDialog?.dismiss()
                    if (progress != null) {
                        progress!!.visibility = View.INVISIBLE
                    }
                    findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE
                    // The error text shown is the server's "result" field.
                    TastyToast.makeText(this@UpdateRequestVerificationCode, responseJson.getString("result"), Toast.LENGTH_LONG, TastyToast.ERROR).show()

                }

            }

            // Unlike a failed verify reply, a server error shows no toast and is only logged.
            override fun onServerError(commandType: CommandTypes, response: String) {
                progressDialog?.dismiss()
                if (progress != null) {
                    progress!!.visibility = View.INVISIBLE
                }
                findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE
                Log.e("Error", response)
            }
        })

    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A grant here binds the SMS listener but does not start the countdown, unlike the path in
        // onResume where the permission is already held.
        if (requestCode == Constants.REQUEST_SMS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SmsReceiver.bindListener(object : SmsListener {
                override fun messageReceived(messageText: String) {
                    Log.d("Text", "verification SMS received")
                    // Filling the pin field submits the code through its pin listener.
                    findViewById<PinEntryEditText>(R.id.et_code).setText(messageText.substring(messageText.length - 4, messageText.length))
                    Toast.makeText(this@UpdateRequestVerificationCode, messageText.substring(messageText.length - 4, messageText.length), Toast.LENGTH_LONG).show()
                }
            })
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    companion object {
        var resendCount: Int? = null
    }
}
