/*
 * Handles the server's answer to a phone number lookup made for a call. The encrypted reply is
 * decrypted and parsed. A "200" result takes one of two paths: a detailed "packType" record stored
 * as "prem", or a "contResult" list stored as "normal". Both paths record an outgoing call in the
 * history table, cache the whole reply under the number's last nine characters, and set the call
 * type and direction in preferences. They then hand the details to CallReceiver for its
 * notification and toast. A "4000" reply of "No session" opens the login screen instead.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers

import android.content.Context
import android.content.Intent
import android.util.Log

import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.sqllite.CallHistoryModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.CasheModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.cydelia.dalilk.R

import org.json.JSONObject

/**
 * context reaches preferences, the database and intents. receiver holds the shared date fields and
 * does the display. number is the looked-up number passed to sendNotification.
 */
class CallSearchRequestCallback(
        val context: Context,
        val receiver: CallReceiver,
        val number: String?
) : ApisCallback {


    /**
     * Parse errors from handleResponse are not caught here and leave this method.
     */
    override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
        Log.e("response", DataEncryption.decrypt(responseData))
        handleResponse(DataEncryption.decrypt(responseData))
    }

    /**
     * A server error is only logged; nothing is stored or shown.
     */
    override fun onServerError(commandType: CommandTypes, responseStr: String) {
        Log.e("Error", responseStr)
    }

    /**
     * The branch is chosen by "code". With "200", a result holding neither "packType" nor
     * "contResult" does nothing. A code other than "200" or "4000" is ignored.
     */
    private fun handleResponse(responseStr: String) {
        val jsonObj = JSONObject(responseStr)
        Log.e("call response", jsonObj.toString())
        val code = jsonObj.getString("code")
        if (code == "200") {
            val result = jsonObj.getJSONObject("result")
            if (result.has("packType")) {
                // contName must be an array or this throws. name is the array's JSON text, e.g.
                // ["A","B"], while later steps use only its first entry.
                val contName = result.getJSONArray("contName")
                val name = contName.toString()
                var photo = ""

                var email = ""
                val mServiceIntent = Intent(context, ResultsService::class.java)
                // Direction and type are saved before the userId check, so they stay set even when
                // that check ends the method.
                MyPreferenceManager.saveToSharedPreferences(
                        context,
                        Constants.callinorout,
                        "out"
                )
                MyPreferenceManager.saveToSharedPreferences(
                        context,
                        Constants.callType,
                        "prem"
                )
                if (result.has("photoStr")) {
                    photo = result.getString("photoStr")
                }

                if (result.has("advEmail")) {
                    email = result.getString("advEmail")
                }

                var job = ""
                if (result.has("jobTitle")) {
                    job = result.getString("jobTitle")
                }

                // An empty contName gives "" here; nothing is shown for it further down.
                val firstName = result.getJSONArray("contName").optString(0)

                var fullPhone = ""
                if (result.has("fullPhone")) {
                    fullPhone = result.getString("fullPhone")
                }

                var gender = ""
                if (result.has("advGender")) {
                    gender = result.getString("advGender")
                }

                // Without userId the method stops here: the preferences above are kept, but
                // nothing goes to history or cache and nothing is shown.
                var userId = ""
                if (result.has("userId")) {
                    userId = result.getString("userId")
                } else {
                    return
                }


                var address = ""
                if (result.has("address")) {
                    address = result.getString("address")
                }

                var company = ""
                if (result.has("company")) {
                    company = result.getString("company")
                }
                var netName = ""
                if (result.has("netName")) {
                    netName = result.getString("netName")
                }

                var phoneCountry = ""
                if (result.has("phoneCountry")) {
                    phoneCountry = result.getString("phoneCountry")
                }

                // "check" is required and getString throws without it. Only "C" changes state,
                // storing byNumberId as "1". "F" and "T" just log, and any other value is ignored.
                val check = result.getString("check")
                when (check) {
                    "F" -> Log.e("Don't", "Don't check")
                    "T" -> Log.e("Do", "Do check")
                    "C" -> MyPreferenceManager.saveToSharedPreferences(
                            context,
                            Constants.byNumberId,
                            "1"
                    )

                }


                val db = DatabaseHandler(context)
                // The timestamp is written into the receiver's own fields, which CallReceiver
                // shares. The pattern gives day, short month name in the default locale, and
                // 12-hour time with an AM/PM marker.
                receiver.calendar = Calendar.getInstance()
                receiver.dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
                receiver.datetime = receiver.dateformat!!.format(receiver.calendar!!.time)
                // The history row takes the first contact name, which is "" when contName is
                // empty, and the country lowercased.
                db.addToCallHistory(
                        CallHistoryModel(
                                contName.optString(0),
                                fullPhone,
                                "out",
                                receiver.datetime!!,
                                "",
                                phoneCountry.lowercase(Locale.getDefault())
                        )
                )
                // cache entries are keyed by the last nine digits of the phone number
                val cacheKey = fullPhone.takeLast(9)
                // The whole decrypted response is cached under the nine-character key, e.g.
                // "+201234567890" gives "234567890". A shorter fullPhone is its own key.
                db.addTocache(CasheModel(cacheKey, responseStr, "prem"))
                MyPreferenceManager.saveToSharedPreferences(
                        context,
                        Constants.callType,
                        "prem"
                )
                // The number in these extras is the server's fullPhone, not the number given to
                // the constructor.
                mServiceIntent.putExtra("address", address)
                mServiceIntent.putExtra("company", company)
                mServiceIntent.putExtra("number", fullPhone)
                mServiceIntent.putExtra("names", name)
                mServiceIntent.putExtra("country", phoneCountry)
                mServiceIntent.putExtra("job", job)
                mServiceIntent.putExtra("email", email)
                mServiceIntent.putExtra("photos", photo)
                mServiceIntent.putExtra("id", userId)
                mServiceIntent.putExtra("netName", netName)


                // "description" is required. A JSON null reads back as the text "null" and is
                // replaced by "unknown".
                val shortDescription = if (result.getString("description") != "null") {
                    result.getString("description")
                } else {
                    "unknown"
                }
                // An empty contName ends here after history and cache are already written, so no
                // notification or toast follows.
                if (contName.length() == 0) {
                    return
                }
                // number must be non-null here or this throws. firstName, the first contact name,
                // fills two consecutive arguments.
                receiver.sendNotification(
                        context,
                        number!!,
                        firstName,
                        firstName,
                        fullPhone,
                        job,
                        email,
                        userId,
                        photo,
                        address,
                        company,
                        gender,
                        phoneCountry,
                        shortDescription
                )
                // The toast gets the whole name array text, while the notification above got only
                // the first name.
                receiver.showToastWithoutService(
                        address,
                        company,
                        fullPhone,
                        name,
                        job,
                        email,
                        photo,
                        userId,
                        phoneCountry,
                        netName
                )
            } else if (result.has("contResult")) {
                // Only the first entry of contResult is read, for check, country, name and
                // netName.
                val contResult = result.getJSONArray("contResult")
                if (contResult.length() != 0) {
                    val jsonObject = contResult.getJSONObject(0)

                    when (jsonObject["check"]) {
                        "F" -> Log.e("Don't", "Don't check")
                        "T" -> Log.e("Do", "Do check")
                        "C" -> MyPreferenceManager.saveToSharedPreferences(
                                context,
                                Constants.byNumberId,
                                "1"
                        )
                    }
                }

                // An empty list returns before any history, cache or preference write in this
                // branch.
                if (contResult.length() == 0) {
                    return
                }


                // fullPhone comes from the result object itself, not from the list entry, and must
                // be present.
                val phone = result.getString("fullPhone")
                val names = contResult.toString()
                val db = DatabaseHandler(context)
                receiver.calendar = Calendar.getInstance()
                receiver.dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
                receiver.datetime = receiver.dateformat!!.format(receiver.calendar!!.time)
                val country = contResult.getJSONObject(0).getString("phoneCountry")
                // This re-parses the first entry from its text, giving the same object as
                // getJSONObject(0).
                val name = JSONObject(contResult.get(0).toString()).getString("name")
                db.addToCallHistory(
                        CallHistoryModel(
                                name,
                                phone,
                                "out",
                                receiver.datetime!!,
                                "",
                                country.lowercase(Locale.getDefault())
                        )
                )
                // The same last-nine-characters key rule as the packType branch applies, with the
                // type "normal".
                val cacheKey = phone.takeLast(9)
                db.addTocache(CasheModel(cacheKey, responseStr, "normal"))

                MyPreferenceManager.saveToSharedPreferences(
                        context,
                        Constants.callType,
                        "normal"
                )
                MyPreferenceManager.saveToSharedPreferences(
                        context,
                        Constants.callinorout,
                        "out"
                )
                // netName must be present in the first entry or this throws after history and
                // cache are already written.
                val netName = contResult.getJSONObject(0).getString("netName")


                val mServiceIntent = Intent(context, ResultsService::class.java)
                mServiceIntent.putExtra("number", phone)
                mServiceIntent.putExtra("names", names)
                mServiceIntent.putExtra("country", country)
                mServiceIntent.putExtra("netName", netName)
                // The first entry's name and the whole list text fill the two name arguments.
                // Details this branch lacks are passed as "".
                receiver.sendNotification(
                        context,
                        number!!,
                        name,
                        names,
                        phone,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        country,
                        ""
                )
                receiver.showToastWithoutService(
                        "",
                        "",
                        phone,
                        names,
                        "",
                        "",
                        "",
                        "",
                        country,
                        netName
                )
            }
        } else if (code == "4000") {
            // Here "result" is read as a string, unlike the object read under "200".
            val result = jsonObj.getString("result")
            if (result == "No session") {
                val intent = Intent(context, LoginActivity::class.java)
                // Starting an activity from a context that may not be an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                TastyToast.makeText(
                        context,
                        context.getString(R.string.login_again),
                        TastyToast.LENGTH_LONG,
                        TastyToast.INFO
                ).show()
            }
        }
    }


}
