/*
 * Drives the phone-number verification screen: it asks for SMS permission, lets the user type or
 * auto-fill a four-character code, and sends that code to the server. When four characters land in
 * et_code, typed or filled from an SMS through SmsReceiver, prepareCodeRequest builds an encrypted
 * JSON body of userId and code and passes it to BusinessController.checkCode. sendCodeRequest then
 * decrypts the reply and branches on its "code" field. The resend button runs a sixty-second
 * countdown on a background thread and asks BusinessController.getVerify for a new code. The
 * launching Intent, kept in from, supplies the "id" extra used as userId.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.github.lzyzsd.circleprogress.DonutProgress
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.util.Locale

import kotlinx.android.synthetic.main.new_verification_activity.*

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
 * Holds the countdown state and the launching intent that every request builder reads.
 */
class RecieveActivationCodeForPhoneLog : BaseActivity() {
    /**
     * Seconds elapsed in the current countdown. The countdown thread writes it, and
     * showProgressbar and reSendCodeRequest reset it, so either reset restarts the count of a
     * running thread.
     */
    private var progressCount = 0f

    companion object {
        var resendCount: Int? = null
    }


    /**
     * Countdown length in seconds, also used as the DonutProgress maximum.
     */
    private val pBarMax = 60
    /**
     * Please-wait dialog shown while a code is checked; both sendCodeRequest callbacks dismiss it.
     */
    var progressDialog: MaterialDialog? = null
    /**
     * Launching intent, captured in onCreate before initLogic runs; its extras are read with !!,
     * so it must be set before any request is built.
     */
    var from: Intent? = null
    var sendOrResend = "send"
    var pBarThread: Thread? = null
    var progress: DonutProgress? = null
    var SMSPERMISSION: Array<String> = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_verification_activity)

        // Only asks for permission here. The SMS listener is bound in initLogic when permission is
        // already held, or in onRequestPermissionsResult once it is granted.
        if (!Utils.hasPermissions(this@RecieveActivationCodeForPhoneLog, *SMSPERMISSION)) {
            Utils.requestPermissions(this@RecieveActivationCodeForPhoneLog, Constants.REQUEST_SMS, *SMSPERMISSION)
        }

        from = intent
        Log.e("activity :", "ReceiveActivationCodeForPHoneLogActivity")

        progress = findViewById(R.id.donut_progress)

        // The screen starts with the resend button shown and the counter hidden; initLogic swaps
        // them if it can start the countdown.
        btn_send_again.visibility = View.VISIBLE
        tv_counter.visibility = View.INVISIBLE
        btn_send_again.setOnClickListener {
            prepareResendCode()
        }

        initLogic()
    }

    private fun initLogic() {
        // The listener rechecks the length, so only a full four-character entry is sent. The
        // button is hidden while the check runs, and the wait dialog opens after the request is
        // handed off unless the activity is finishing.
        et_code.setOnPinEnteredListener {
            if (et_code.text.toString().length == 4) {
                btn_send_again.visibility = View.INVISIBLE
                prepareCodeRequest(et_code.text.toString())
                if (!isFinishing) {
                    progressDialog = MaterialDialog.Builder(this@RecieveActivationCodeForPhoneLog).content(R.string.please_wait).progress(true, 0).show()
                }
            }
        }


        // With SMS permission already held, the countdown starts at once and the button stays
        // hidden until it ends.
        if (Utils.hasPermissions(this@RecieveActivationCodeForPhoneLog, *SMSPERMISSION)) {
            showProgressbar()
            btn_send_again.visibility = View.INVISIBLE
            SmsReceiver.bindListener(object : SmsListener {
                override fun messageReceived(messageText: String) {
                    Log.d("Text", messageText)
                    // Only the first four characters of the SMS body are used: a body "4821 is
                    // your code" sets et_code to "4821", which fires the pin listener above. A
                    // body shorter than four characters makes substring throw.
                    et_code.setText(messageText.substring(0, 4))
                    Toast.makeText(this@RecieveActivationCodeForPhoneLog, messageText.substring(0, 4), Toast.LENGTH_LONG).show()

                }
            })

        }

        Log.e("current number", "value " + MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_NUMBER_byNumber));
        // The number field is filled only when the caller sets "verifynum"; then "number" and
        // "code" must both be present, or the !! throws.
        if (from!!.hasExtra("verifynum")) {
            val number = from!!.getStringExtra("number");
            val code = from!!.getStringExtra("code")
            number!!.let {
                // This drops the first code.length characters of the number. For example, number
                // "20123456789" with code "20" gives start 2 and shows "20  123456789". A code
                // longer than the number makes start exceed end and throws.
                val start = code!!.length
                val end = it.length
                val localNumber = it.substring(start, end)
                et_registration_number.setText(code + "  " + localNumber)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun enableResendCode() {
    }

    private fun showProgressbar() {

        progress = findViewById(R.id.donut_progress)
        if (progress != null) {
            progress!!.max = pBarMax
        }

        progress!!.visibility = View.VISIBLE
        btn_send_again.visibility = View.INVISIBLE
        tv_counter.visibility = View.VISIBLE
        // Each call starts a new thread. The first post resets the bar to zero on the UI thread,
        // while the loop sleeps off the UI thread and posts every view change back through
        // runOnUiThread.
        pBarThread = object : Thread() {
            override fun run() {
                runOnUiThread {
                    progress?.max = pBarMax
                    progress?.setProgress(0f)
                    progressCount = 0f
                }
                try {
                    // count up once a second until the resend button can be shown again
                    while (progressCount <= pBarMax) {
                        runOnUiThread {
                            progress?.setProgress(progressCount)
                            tv_counter.setText("" + progressCount.toInt())
                        }
                        Thread.sleep(1000)
                        progressCount += 1f
                        // The break ends the countdown, not the loop condition. The counter shows
                        // 0 through 59; after the sixtieth one-second sleep, progressCount reaches
                        // 60, is reset to 0, and the counter is swapped for the resend button.
                        if (progressCount == pBarMax.toFloat()) {
                            progressCount = 0f
                            runOnUiThread {
                                progress?.setProgress(progressCount)
                                tv_counter.visibility = View.INVISIBLE
                                btn_send_again.visibility = View.VISIBLE
                            }
                            break
                        }
                    }
                } catch (e: InterruptedException) {
                }
            }
        }
        pBarThread!!.start()
    }

    /**
     * The countdown restarts before sending, so the button stays hidden while the resend is in
     * flight. The body holds userId and the device language code, for example "en".
     */
    private fun prepareResendCode() {
        showProgressbar()
        val dataJsonObject = JSONObject()
        dataJsonObject.put("userId", from!!.getStringExtra("id"))
        dataJsonObject.put("langId", Locale.getDefault().language)

        val stringJSONObject = dataJsonObject.toString()
        Log.e("stringJSONObject resend", stringJSONObject)
        reSendCodeRequest(DataEncryption.encrypt(stringJSONObject))
    }

    private fun reSendCodeRequest(encryptedJsonObject: String) {
        // The reply is decrypted and parsed. A "code" of "200" needs no action because the
        // countdown is already running, and onServerError does nothing.
        BusinessController.getInstance(this@RecieveActivationCodeForPhoneLog).getVerify(this@RecieveActivationCodeForPhoneLog, encryptedJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
                val response = DataEncryption.decrypt(responseData)
                val responseJson = JSONObject(response)
                Log.e("call response", responseJson.toString());
                val code = responseJson.getString("code")

                // Other codes carry a result.res object whose optional "Msg" picks the action. A
                // send failure shows an error toast; exhausted tries hide the button, reset the
                // count and show the "Next trial" value from the reply.
                if (code != "200") {

                    val result = responseJson.getJSONObject("result")
                    val res = result.getJSONObject("res")

                    var msg: String = ""
                    if (res.has("Msg")) {
                        msg = res.getString("Msg")
                    }
                    if (msg == "Send SMS Fail") {
                        TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.sending_failed), Toast.LENGTH_LONG, TastyToast.ERROR).show()
                    }
                    if (msg == "User get all trying times") {

                        btn_send_again.visibility = View.INVISIBLE

                        //prepare progress
                        progress?.setProgress(0f)
                        // Zeroing progressCount makes a running countdown thread start over, so
                        // the button returns only after another full sixty seconds.
                        progressCount = 0f

                        val nextTry = res.getString("Next trial")
                        TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.comeLater) + " " + nextTry, Toast.LENGTH_LONG, TastyToast.INFO).show()

                    }
                }

            }


            override fun onServerError(commandType: CommandTypes, responseStr: String) {

            }
        })
    }


    /**
     * The body holds userId from the "id" extra and the entered code, and it is encrypted before
     * it is sent.
     */
    private fun prepareCodeRequest(codeValue: String) {
        btn_send_again.visibility = View.INVISIBLE
        val dataJsonObject = JSONObject()
        dataJsonObject.put("userId", from!!.getStringExtra("id"))
        dataJsonObject.put("code", codeValue)
        val stringJSONObject = dataJsonObject.toString()
        sendCodeRequest(DataEncryption.encrypt(stringJSONObject))
    }

    private fun sendCodeRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this@RecieveActivationCodeForPhoneLog).checkCode(this@RecieveActivationCodeForPhoneLog, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                progressDialog?.dismiss()
                Log.e("response", DataEncryption.decrypt(responseData))
                val response = DataEncryption.decrypt(responseData)
                val responseJson = JSONObject(response)
                Log.e("call response", responseJson.toString());
                val code = responseJson.getString("code")
                // Branches on the decrypted "code" string; codes not listed are ignored after the
                // dialog is dismissed.
                when (code) {
                    "200" -> {
                        // On success, every profile field must exist in result.res, because
                        // JSONObject.getString throws JSONException for a missing key. The fields
                        // go out as extras and are also stored in preferences before
                        // CompleteProfileActivity starts.
                        val result = responseJson.getJSONObject("result")
                        val res = result.getJSONObject("res")


                        val intent = Intent(this@RecieveActivationCodeForPhoneLog, CompleteProfileActivity::class.java)
                        intent.putExtra("id", from!!.getStringExtra("id"))
                        intent.putExtra("name", res.getString("fullName"))
                        intent.putExtra("address", res.getString("address"))
                        intent.putExtra("gender", res.getString("gender"))
                        intent.putExtra("email", res.getString("email"))
                        intent.putExtra("job", res.getString("jobTitle"))
                        intent.putExtra("company", res.getString("company"))
                        intent.putExtra("description", res.getString("description"))

                        MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberId, from!!.getStringExtra("id"))
                        // The name is stored under Constants.NORMAL_USER_NAME, while the other
                        // fields use the byNumber keys.
                        MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.NORMAL_USER_NAME, res.getString("fullName"))
                        MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberAddress, res.getString("address"))
                        MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberGender, res.getString("gender"))
                        MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberEmail, res.getString("email"))
                        MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberJob, res.getString("jobTitle"))
                        MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberCompany, res.getString("company"))
                        MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberDescription, res.getString("description"))
                        startActivity(intent)
                    }

                    "201" -> {
                        if (progressDialog != null) {
                            progressDialog!!.dismiss()
                        }
                        val result = responseJson.getJSONObject("result")
                        val res = result.getJSONObject("res")
                        // A "201" reply opens CompleteProfileActivity with only the id, and only
                        // when res has a "new" key; otherwise nothing more happens.
                        if (res.has("new")) {
                            val intent = Intent(this@RecieveActivationCodeForPhoneLog, CompleteProfileActivity::class.java)
                            intent.putExtra("id", from!!.getStringExtra("id"))
                            MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberId, from!!.getStringExtra("id"))
                            startActivity(intent)
                        }


                    }

                    "4000" -> {//database error
                        if (progressDialog != null) {
                            progressDialog!!.dismiss()
                        }
                        TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, "Database Error", Toast.LENGTH_LONG, TastyToast.ERROR).show()

                    }
                    "4001" -> {
                        if (progressDialog != null) {
                            progressDialog!!.dismiss()
                        }
                        val result = responseJson.getJSONObject("result")
                        val res = result.getJSONObject("res")
                    }
                    "4003" -> { //not same code that sent to user
                        // The resend button comes back only when no countdown is showing; during a
                        // countdown, the thread restores it when time runs out.
                        if (tv_counter.visibility != View.VISIBLE) btn_send_again.visibility = View.VISIBLE
                        TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.code_is_wrong), Toast.LENGTH_LONG, TastyToast.ERROR).show()
                    }

                    "4004" -> {
                        if (tv_counter.visibility != View.VISIBLE) btn_send_again.visibility = View.VISIBLE
                        TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.code_is_wrong), Toast.LENGTH_LONG, TastyToast.ERROR).show()

                    }
                    else -> { // nothing to do
                    }
                }

            }


            // A server error only closes the dialog and logs. The resend button, hidden when the
            // code was entered, stays hidden unless a countdown later restores it.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
                Log.e("Error", responseStr)

            }
        })
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. No countdown starts here, so the resend button
        // shown in onCreate stays visible while the listener waits for an SMS.
        if (requestCode == Constants.REQUEST_SMS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SmsReceiver.bindListener(object : SmsListener {
                override fun messageReceived(messageText: String) {
                    Log.d("Text", messageText)
                    // Filling et_code submits the code through its pin listener, as in initLogic.
                    et_code.setText(messageText.substring(0, 4))
                    Toast.makeText(this@RecieveActivationCodeForPhoneLog, messageText.substring(0, 4), Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


}
