/*
 * Screen where the user confirms a phone number by entering a four-digit activation code. Filling
 * the pin field hides the countdown and sends the code to the backend as encrypted JSON. A "200"
 * reply stores the verified flags and opens the photo-select screen. When the stored pack state is
 * 7 and SMS permissions are held, it starts a 60-second countdown and binds an SMS listener that
 * fills the pin field. Otherwise it asks for the permissions and binds the listener once they are
 * granted. The resend link restarts the countdown and posts an encrypted resend request; the
 * counter thread and the UI thread share progressCount.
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
import kotlinx.android.synthetic.main.activity_activation_phone_num.*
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

class ReceiveActivationCodeActivity : BaseActivity() {
    /**
     * Launching intent, read in onResume for the "verifynum" and "number" extras.
     */
    var from: Intent? = null
    var progressDialog: MaterialDialog? = null
    /**
     * Its max is set to pBarMax, so one unit of progress is one second of countdown.
     */
    var progress: DonutProgress? = null
    /**
     * Incremented by the countdown thread and reset to 0 on the UI thread (onCreate, pin entry,
     * resend); it is also the number shown in tv_counter.
     */
    private var progressCount: Float = 0f
    /**
     * Spread into both hasPermissions and requestPermissions; the permission result handler checks
     * only the first entry's grant.
     */
    var SMSPERMISSION = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
    /**
     * Countdown length in ticks of about one second each.
     */
    private val pBarMax = 60
    var sendOrResend = "send"
    /**
     * Kept so showProgressbar can interrupt the previous countdown before starting a new one.
     */
    private var pBarThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_phone_num)
        from = intent
        Log.e("activity :", "ReceiveActivationCodeActivity")
        progress = findViewById(R.id.donut_progress)
        progress?.setMax(pBarMax)
        progress?.setProgress(0F)
        progressCount = 0f
        // Initially the resend link is usable at once; a countdown only starts from the
        // pack-state-7 path or from a resend.
        tv_resend_code.visibility = View.VISIBLE
        tv_counter.visibility = View.INVISIBLE
        tv_resend_code.setOnClickListener { prepareResendCode() }
    }

    /**
     * Runs on every return to the foreground, so the pin listener and displayed number are rebound
     * each time.
     */
    override fun onResume() {
        super.onResume()


        et_code.setOnPinEnteredListener { sequence: CharSequence ->
            if (et_code.text.toString().length == 4) {
                progress?.visibility = View.INVISIBLE
                progress?.setProgress(0F)
                progressCount = 0f
                tv_counter.visibility = View.INVISIBLE
                tv_resend_code.visibility = View.INVISIBLE
                // The request is sent before the wait dialog exists; both sendCodeRequest
                // callbacks dismiss it.
                prepareCodeRequest(et_code.text.toString())
                progressDialog = MaterialDialog.Builder(this)
                        .content(R.string.please_wait)
                        .progress(true, 0)
                        .show()

            }
        }

        Log.e("current number", "value " + MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_NUMBER))

        // With the "verifynum" extra, the intent's "number" is shown; otherwise the stored
        // SPECIAL_USER_NUMBER is shown. Either way it gets a '+' prefix, e.g. "123" becomes
        // "+123".
        if (from!!.hasExtra("verifynum")) {
            val number = from!!.getStringExtra("number")
            tv_num.setText("+" + number)
        } else tv_num.setText("+" + MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_NUMBER))

        val storedPackState = MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKST)

        var packState =10
        // An empty stored value keeps the default 10, which skips auto-reading; any non-empty
        // value must parse as an Int.
        if (storedPackState!="") packState=storedPackState.toInt()


        if (packState==7)
        {
            // Overwriting 7 with "1" means a later onResume, such as the one after the permission
            // dialog closes, does not enter this branch again.
            MyPreferenceManager.saveToSharedPreferences(this, Constants.PACKST, "1")
            if (Utils.hasPermissions(this, *SMSPERMISSION))
            {
                // The countdown starts only when permission was already held; the
                // permission-result path binds the listener without a countdown.
                showProgressbar()
                tv_resend_code.visibility = View.INVISIBLE
                SmsReceiver.bindListener(object : SmsListener {
                    override fun messageReceived(messageText: String) {
                        Log.d("Text", messageText)
                        // The first four characters of the SMS are the activation code
                        et_code.setText(
                                messageText.substring(
                                        0,
                                        4
                                )
                        )
                        Toast.makeText(
                                this@ReceiveActivationCodeActivity,
                                messageText.substring(
                                        0,
                                        4
                                ),
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
            } else {
                // The answer arrives in onRequestPermissionsResult under REQUEST_SMS.
                Utils.requestPermissions(
                        this@ReceiveActivationCodeActivity,
                        Constants.REQUEST_SMS,
                        *SMSPERMISSION
                )
            }

        }
    }

    companion object {
        var resendCount: Int? = null
    }

    /**
     * Runs a worker thread that ticks once a second and posts donut and counter updates to the UI
     * thread. At the end it resets the count, hides the counter and shows the resend link.
     */
    private fun showProgressbar() {
        tv_resend_code.visibility = View.INVISIBLE
        tv_counter.visibility = View.VISIBLE
        // A countdown still running (a resend after a wrong code) stops, so one thread counts.
        pBarThread?.interrupt()
        pBarThread = object : Thread() {
            override fun run() {
                try {

                    // Trace: 0 is shown, then after each sleep the count rises. After the 60th
                    // sleep it equals pBarMax, so it resets and breaks, and 59 is the last number
                    // displayed.
                    while (progressCount <= pBarMax) {
                        runOnUiThread {
                            progress?.setProgress(progressCount)
                            tv_counter.setText("" + progressCount.toInt())
                        }
                        // An interrupt here raises InterruptedException, caught below, so the old
                        // thread ends without showing the resend link.
                        sleep(1000)
                        progressCount++
                        if (progressCount == pBarMax.toFloat()) {
                            progressCount = 0f
                            runOnUiThread {
                                progress?.setProgress(progressCount)
                                tv_counter.visibility = View.INVISIBLE

                            }
                            // Called from the worker thread; enableResendCode posts to the UI
                            // thread itself.
                            enableResendCode()
                            break
                        }
                    }
                } catch (e: InterruptedException) {
                }

            }
        }
        pBarThread!!.start()
    }


    private fun enableResendCode() {
        runOnUiThread {
            tv_resend_code.visibility = View.VISIBLE
            // Rebinds the same handler that onCreate sets.
            tv_resend_code.setOnClickListener { prepareResendCode() }
        }
    }

    /**
     * The countdown restarts before the request is sent, so the link stays hidden for the full 60
     * seconds whatever the server replies.
     */
    private fun prepareResendCode() {
        tv_resend_code.visibility = View.INVISIBLE
        progress?.setProgress(0F)
        progressCount = 0f
        showProgressbar()

        val rtoken = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val userId = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        val langId = Locale.getDefault().language
        val dataJsonObject = JSONObject()
        dataJsonObject.put("token", rtoken)
        dataJsonObject.put("userId", userId)
        // Taken from the displayed text, so the value includes the '+' prefix.
        dataJsonObject.put("phoneNo", tv_num.text.toString())
        dataJsonObject.put("langId", langId)

        val stringJSONObject = dataJsonObject.toString()
        // The whole JSON string is encrypted into one payload.
        reSendCodeRequest(DataEncryption.encrypt(stringJSONObject))

    }

    private fun reSendCodeRequest(resendData: String) {

        BusinessController.getInstance(this).reSendCode(this, resendData, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
                val response = DataEncryption.decrypt(responseData)
                // JSONObject throws if the decrypted text is not JSON, and getString throws if
                // "code" is absent.
                val jsonRes = JSONObject(response)
                Log.e("resend response", jsonRes.toString())
                val code = jsonRes.getString("code")
                // Only "4000" gives feedback, a number-exceeded toast; "200" and any other code do
                // nothing here.
                if (code == "200") {

                } else if (code == "4000") {
                    TastyToast.makeText(
                            this@ReceiveActivationCodeActivity,
                            getString(R.string.number_exceeded),
                            TastyToast.LENGTH_LONG,
                            TastyToast.ERROR
                    ).show()
                }
            }

            // A server error on resend is only logged; the countdown already running still ends in
            // the resend link.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                Log.e("Error", responseStr)
            }

        })

    }

    /**
     * Builds the same fields as the resend payload, with the entered "code" in place of "phoneNo".
     */
    private fun prepareCodeRequest(code: String) {
        tv_resend_code.visibility = View.INVISIBLE
        val rtoken = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val userId = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        val langId = Locale.getDefault().language
        val dataJsonObject = JSONObject()
        dataJsonObject.put("token", rtoken)
        dataJsonObject.put("userId", userId)
        dataJsonObject.put("code", code)
        dataJsonObject.put("langId", langId)
        val stringJSONObject = dataJsonObject.toString()
        sendCodeRequest(
                DataEncryption.encrypt(
                        stringJSONObject
                )
        )

    }

    private fun sendCodeRequest(encrypted: String) {
        BusinessController.getInstance(this)
                .sendVerificationData(this, encrypted, object : ApisCallback {
                    override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                        Log.e("response", DataEncryption.decrypt(responseData))
                        val response =
                                DataEncryption.decrypt(
                                        responseData
                                )
                        val jsonRes = JSONObject(response)
                        Log.e("call response", jsonRes.toString())
                        val code = jsonRes.getString("code")
                        // Success dismisses the dialog and stores TEMP_SPECIAL true, INVERIFY
                        // false and PACKST 0. The zero keeps the auto-read branch from running
                        // again.
                        if (code == "200") {

                            if (progressDialog != null) progressDialog?.dismiss()
                            TastyToast.makeText(
                                    this@ReceiveActivationCodeActivity,
                                    getString(R.string.verified),
                                    TastyToast.LENGTH_LONG,
                                    TastyToast.SUCCESS
                            ).show()
                            MyPreferenceManager.saveToSharedPreferences(this@ReceiveActivationCodeActivity, Constants.TEMP_SPECIAL, "true")
                            MyPreferenceManager.saveToSharedPreferences(this@ReceiveActivationCodeActivity, Constants.INVERIFY, "false")
                            MyPreferenceManager.saveToSharedPreferences(this@ReceiveActivationCodeActivity, Constants.PACKST, "0")

                            startActivity(Intent(this@ReceiveActivationCodeActivity, SpecialUSerPhotoSelcectActicity::class.java))
                            // Finishing removes this screen from the back stack once the next one
                            // opens.
                            finish()

                        } else {

                            // Any code other than "200" resets the screen for another try and
                            // shows the server's "result" text. The countdown is not restarted,
                            // and the resend link is shown at once.
                            if (progressDialog != null) progressDialog?.dismiss()
                            progress?.visibility = View.VISIBLE
                            progress?.setProgress(0F)
                            // Clearing the field lets the user enter four fresh digits, which fire
                            // the pin listener again.
                            et_code.setText("")
                            tv_resend_code.visibility = View.VISIBLE

                            TastyToast.makeText(
                                    this@ReceiveActivationCodeActivity,
                                    jsonRes.getString("result"),
                                    TastyToast.LENGTH_LONG,
                                    TastyToast.ERROR
                            ).show()
                        }
                    }

                    // Hides the donut and counter and closes the wait dialog; the resend link
                    // keeps the visibility it had at pin entry.
                    override fun onServerError(commandType: CommandTypes, responseStr: String) {
                        progress?.visibility = View.INVISIBLE
                        tv_counter.visibility = View.INVISIBLE

                        if (progressDialog != null) {
                            progressDialog?.dismiss()
                        }

                        Log.e("Error", responseStr)
                    }
                })


    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The listener is bound only when the SMS request's first permission was granted; a denial
        // leaves manual entry and the resend link.
        if (requestCode == Constants.REQUEST_SMS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SmsReceiver.bindListener(object : SmsListener {
                override fun messageReceived(messageText: String) {
                    Log.d("Text", messageText)
                    // Filling et_code submits the code through its pin listener, as in onResume.
                    et_code.setText(messageText.substring(0, 4))
                    Toast.makeText(this@ReceiveActivationCodeActivity, messageText.substring(0, 4), Toast.LENGTH_LONG).show()
                }
            })
        }


    }

    /**
     * Back always leads to the search screen, and this screen finishes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this, SoecialUserSearchActivity::class.java))
        finish()

    }

}
