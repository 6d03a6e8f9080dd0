/*
 * Identifies the caller behind an incoming phone number and presents the result as a notification
 * and through ResultsService. onStartCommand reads the "number" extra and checks the
 * incoming-allowed preference and the number's length. It then looks the number up in a local
 * cache keyed by its last nine characters: a hit goes to getFromCache, and a miss goes online to
 * searchForNumber, which encrypts a JSON request and gets its reply in the callback built by
 * sendCallSearchRequest. Both paths split the "result" object into a company record (it has
 * "packType") or a contact list ("contResult"), then write a call-history row and preferences,
 * post a notification through sendNotification, start ResultsService and stop this service. On API
 * 26 and above, onCreate puts the service in the foreground before any of this runs. The calendar,
 * dateformat and datetime fields are shared scratch state that each handled result overwrites.
 */
package net.dalrolix.world.numberbook.activities.ui.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.text.SimpleDateFormat
import java.util.Calendar

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newSpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.recievers.CallsReceiver
import net.dalrolix.world.numberbook.activities.ui.sqllite.CallHistoryModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.CasheModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Started service that cannot be bound. A start request normally ends with stopForeground and
 * stopSelf once a lookup result has been handled or ruled out.
 */
class HttpService : Service() {
    /**
     * Set just before each call-history row is written. It is then formatted into datetime with
     * dateformat.
     */
    var calendar: Calendar? = null
    /**
     * Rebuilt on every result with the pattern "dd-MMM-yyyy hh:mm:ss aa": a 12-hour clock with an
     * AM/PM marker, and a month abbreviation in the device's default locale.
     */
    var dateformat: SimpleDateFormat? = null
    /**
     * Timestamp text stored in the CallHistoryModel of the result being handled. Non-null whenever
     * it is read, because it is assigned on the line before each use.
     */
    var datetime: String? = null
    lateinit var type: String
    /**
     * Assigned the service itself in onCreate.
     */
    internal var ctx: Context? = null
    var callType = 0
    internal var bundle: Bundle? = null
    /**
     * sendNotification overwrites this from the digits after the first four characters of the
     * number. If parsing fails, the previous value stays.
     */
    var NOTIFICATION_ID = 1
    /**
     * Looked up again on every sendNotification call. It is read there with !! only after that
     * assignment.
     */
    private var mNotificationManager: NotificationManager? = null


    /**
     * Builds the lookup request and passes it on encrypted. The request holds the stored user id
     * (or ""), the SIM country, the normalised number, the saved "rtoken" and an empty country
     * key.
     */
    private fun searchForNumber(context: Context, incomingNumber: String) {

        // Reads the default shared preferences, not MyPreferenceManager. An unset token is sent as
        // "".
        val rtoken =
            PreferenceManager.getDefaultSharedPreferences(context).getString("rtoken", "")
        val manager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // ISO country code of the SIM as reported by TelephonyManager. It can be empty when no SIM
        // country is available, and is sent as is.
        val countryCodeValue = manager.simCountryIso
        val params = JSONObject()
        // When PACKAGE_ID is anything but "1", the stored byNumberId is sent as mobUserId. That
        // value is itself set to "1" when a response carries check "C".
        if (MyPreferenceManager.getFromSharedPreferences(
                context,
                Constants.PACKAGE_ID
            ) != "1"
        ) {
            params.put(
                "mobUserId", MyPreferenceManager.getFromSharedPreferences(
                    context,
                    Constants.byNumberId
                )
            )
        } else {
                // With PACKAGE_ID "1", the user id is sent empty.
                params.put(
                    "mobUserId", ""
                )
            }


        params.put("countryId", countryCodeValue)
        // Removes a literal plus, then an encoded "%2B", then outer blanks, then inner spaces. For
        // example, "+20 12 345" becomes "2012345" and "%2B2012345" becomes "2012345".
        params.put("phoneNo", incomingNumber.replace("+", "").replace("%2B", "").trim().replace(" ", ""))
        params.put("token", rtoken)
        params.put("countryKey", "")

        // The whole JSON text is encrypted before sending. The reply is decrypted with the same
        // DataEncryption helper in the callback.
        sendCallSearchRequest(
            DataEncryption.encrypt(params.toString()),
            context,
            incomingNumber

        )
    }

    /**
     * Sends the encrypted request through BusinessController and handles the reply. Code "200"
     * records and shows a result, code "4000" may send the user to login, and every other code or
     * a server error stops the service.
     */
    private fun sendCallSearchRequest(
        encryptedStringJsonObject: String,
        context: Context,
        incomingNumber: String
    ) {
        BusinessController.getInstance(context)
            .sendCallSearchData(context, encryptedStringJsonObject, object :
                ApisCallback {
                override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                    Log.e("response", DataEncryption.decrypt(responseData))

                    // This exact decrypted text is what goes into the cache. getFromCache later
                    // parses it back into the same response object, so the stored form must stay
                    // the full response, not just "result".
                    val decrypted = DataEncryption.decrypt(responseData)
                    val responseJson = JSONObject(decrypted)
                    Log.e("call response", responseJson.toString())
                    // Only codes "200" and "4000" are handled. Any other code only stops the
                    // service.
                    if (responseJson.getString("code") == "200") {
                        val obj_main: JSONObject
                        // Its shape picks the branch: a "packType" key means a company record with
                        // flat fields, otherwise the contacts come from a "contResult" array.
                        obj_main = responseJson.getJSONObject("result")
                        // Only the presence of "packType" matters here. Its value is never read.
                        if (obj_main.has("packType")) {
                            //Companies
                            val namesArr = obj_main.getJSONArray("contName")
                            // The whole name array is passed on as JSON text. For example, an
                            // array holding "a" and "b" becomes the string ["a","b"], not a single
                            // name.
                            val names = namesArr.toString()
                            val resultsIntent = Intent(
                                context,
                                ResultsService::class.java
                            )
                            // Optional fields fall back to "" when the key is absent. A key that
                            // holds JSON null is still present, and getString then yields the text
                            // "null".
                            val photos: String = if (obj_main.has("photoStr")) {
                                obj_main.getString("photoStr")
                            } else ""
                            val email: String = if (obj_main.has("advEmail")) {
                                obj_main.getString("advEmail")
                            } else ""
                            val job: String = if (obj_main.has("jobTitle")) {
                                obj_main.getString("jobTitle")
                            } else ""
                            val nameArray = obj_main.getJSONArray("contName")
                            // optString returns "" for an empty array. That case is stopped
                            // further down once the length is checked.
                            val name = nameArray.optString(0)
                            val number: String

                            // Required: getString throws JSONException when "fullPhone" is
                            // missing, which ends this callback before anything is written.
                            val fullPhone = obj_main.getString("fullPhone")
                            number = if (fullPhone.isNotEmpty()) {
                                fullPhone
                            } else {
                                ""
                            }
                            val gender: String = if (obj_main.has("advGender")) {
                                obj_main.getString("advGender")
                            } else ""
                            // Required key, read with getString, so a missing "userId" throws.
                            val id = obj_main.getString("userId")
                            val address: String = if (obj_main.has("address")) {
                                obj_main.getString("address")
                            } else ""
                            val company: String = if (obj_main.has("company")) {
                                obj_main.getString("company")
                            } else ""
                            val netName: String = if (obj_main.has("netName")) {
                                obj_main.getString("netName")
                            } else ""
                            val phoneCountryKey: String
                            // A JSON null in "phoneCountry" comes back as the text "null" and is
                            // mapped to "" here. The contact branch and getFromCache map it to
                            // "Unknown" instead.
                            phoneCountryKey =
                                if (obj_main.getString("phoneCountry") != "null") {
                                    obj_main.getString("phoneCountry")
                                } else {
                                    ""
                                }
                            // Required status flag. It decides below whether the stored user id
                            // changes.
                            val status = obj_main.getString("check")
                            val description: String
                            // A JSON null description becomes "unknown". This value only reaches
                            // the notification's target screen.
                            description =
                                if (obj_main.getString("description") != "null") {
                                    obj_main.getString("description")
                                } else {
                                    "unknown"
                                }
                            // "C" stores "1" under byNumberId, which later requests send as
                            // mobUserId unless PACKAGE_ID is "1". "F" and "T" only log, and any
                            // other value does nothing.
                            when (status) {
                                "F" -> Log.e("Don't", "Don't check")
                                "T" -> Log.e("Do", "Do check")
                                "C" -> MyPreferenceManager.saveToSharedPreferences(
                                    context,
                                    Constants.byNumberId,
                                    "1"
                                )
                            }
                            val db = DatabaseHandler(context)
                            calendar = Calendar.getInstance()
                            // SimpleDateFormat with only a pattern uses the default locale, so
                            // month and AM/PM text follow the device language.
                            dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
                            datetime = dateformat!!.format(calendar!!.time)
                            // Records the call as incoming with the lower-cased country key. The
                            // cache entry written next is keyed by the last nine characters of the
                            // number: "201234567890" gives "234567890", and a shorter number is
                            // kept whole. onStartCommand looks entries up with the same
                            // nine-character cut.
                            db.addToCallHistory(
                                CallHistoryModel(
                                    namesArr.optString(0),
                                    number,
                                    "in",
                                    datetime!!,
                                    "",
                                    phoneCountryKey.toLowerCase()
                                )
                            )

                            //add To Cahche
                            db.addTocache(
                                CasheModel(
                                    number.takeLast(9),
                                    decrypted,
                                    "prem"
                                )
                            )


                            // Company results are marked "prem" here, while contact results use
                            // "normal". Both paths mark the call as "in".
                            MyPreferenceManager.saveToSharedPreferences(
                                context,
                                Constants.callType,
                                "prem"
                            )
                            MyPreferenceManager.saveToSharedPreferences(
                                context,
                                Constants.callinorout,
                                "in"
                            )

                            // ResultsService gets the full set of company fields. "names" carries
                            // the JSON array text, not a single name.
                            resultsIntent.putExtra("address", address)
                            resultsIntent.putExtra("company", company)
                            resultsIntent.putExtra("number", number)
                            resultsIntent.putExtra("names", names)
                            resultsIntent.putExtra("job", job)
                            resultsIntent.putExtra("email", email)
                            resultsIntent.putExtra("photos", photos)
                            resultsIntent.putExtra("id", id)
                            resultsIntent.putExtra("country", phoneCountryKey)
                            resultsIntent.putExtra("netName", netName)


                            // Even with no names, the history row, cache entry and preferences
                            // above have already been written. Only the notification and
                            // ResultsService are skipped.
                            if (nameArray.length() == 0) {
                                stopForeground(true)
                                stopSelf()
                            } else {
                                // incomingNumber may still carry an encoded plus, and the title shows
                                // it decoded as "+".
                                val title = incomingNumber.replace("%2B", "+")
                                // Because job is passed on, a company record with a "jobTitle"
                                // opens the special result screen. One without a job title falls
                                // back to NewResultActivity inside sendNotification.
                                sendNotification(
                                    title,
                                    name,
                                    name,
                                    number,
                                    job,
                                    email,
                                    id,
                                    photos,
                                    address,
                                    company,
                                    gender,
                                    phoneCountryKey,
                                    description
                                )
                                // notification for company

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // From API 26 on, a service started this way must call
                                    // startForeground shortly after it starts, so ResultsService
                                    // is expected to do so.
                                    startForegroundService(resultsIntent)

                                } else {
                                    startService(resultsIntent)
                                }
                                // This service stops as soon as ResultsService is handed the data.
                                // The two run independently.
                                stopForeground(true)
                                stopSelf()

                            }

                        } else {
                            // Contact-list result: a number may map to several entries, and the
                            // first entry supplies the check flag, name, country and network name.
                            if (obj_main.has("contResult")) {
                                //الارقام الهاتفيه
                                val cont_result: JSONArray
                                cont_result = obj_main.getJSONArray("contResult")
                                // An empty list stops the service without writing history or
                                // cache.
                                if (cont_result.length() == 0) {
                                    stopForeground(true)
                                    stopSelf()
                                } else {
                                    // The index operator returns the raw value, so the when below
                                    // only matches when it is one of the literal strings.
                                    val check = cont_result.getJSONObject(0)["check"]
                                    when (check) {
                                        "F" -> Log.e(
                                            "Don't",
                                            "Don't check"
                                        )
                                        "T" -> Log.e("Do", "Do check")
                                        "C" -> {
                                            Log.e(
                                                "cancel",
                                                "cancel user"
                                            )
                                            MyPreferenceManager.saveToSharedPreferences(
                                                context,
                                                Constants.byNumberId,
                                                "1"
                                            )
                                        }
                                    }
                                    // The phone number comes from the result object, not from the
                                    // list entry.
                                    val number = obj_main.getString("fullPhone")
                                    val names = cont_result.toString()
                                    val db = DatabaseHandler(context)
                                    calendar = Calendar.getInstance()
                                    dateformat =
                                        SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
                                    datetime = dateformat!!.format(calendar!!.time)

                                    // Here a JSON null country becomes "Unknown". It is stored
                                    // lower-cased in history but passed on unchanged in extras and
                                    // the notification.
                                    val phoneCountryKey: String = if (
                                        cont_result.getJSONObject(0)
                                            .getString("phoneCountry") != "null"
                                    ) {
                                        cont_result.getJSONObject(0)
                                            .getString("phoneCountry")
                                    } else {
                                        "Unknown"
                                    }
                                    // The name of the first entry is what the history row and the
                                    // notification body show.
                                    val name =
                                        JSONObject(cont_result[0].toString()).getString("name")
                                    // Built now but written only after the cache entry, so a
                                    // missing "netName" throws between the two writes.
                                    val historyModel = CallHistoryModel(
                                        name,
                                        number,
                                        "in",
                                        datetime!!,
                                        "",
                                        phoneCountryKey.toLowerCase()
                                    )
                                    //add To Cahche
                                    db.addTocache(
                                        CasheModel(
                                            number.takeLast(9),
                                            decrypted,
                                            "normal"
                                        )
                                    )


                                    // Required in the first entry: getString throws when it is
                                    // absent.
                                    val netName: String =
                                        cont_result.getJSONObject(0).getString("netName")
                                    db.addToCallHistory(historyModel)
                                    MyPreferenceManager.saveToSharedPreferences(
                                        context,
                                        Constants.callinorout,
                                        "in"
                                    )
                                    MyPreferenceManager.saveToSharedPreferences(
                                        context,
                                        Constants.callType,
                                        "normal"
                                    )
                                    // Contact results carry only number, names, country and
                                    // network name to ResultsService.
                                    val resultsIntent = Intent(
                                        context,
                                        ResultsService::class.java
                                    )
                                    resultsIntent.putExtra("number", number)
                                    resultsIntent.putExtra("names", names)
                                    resultsIntent.putExtra("country", phoneCountryKey)
                                    resultsIntent.putExtra("netName", netName)

                                    // The title shows the raw incoming number with an encoded plus
                                    // turned back into "+". The company branch does the same.
                                    val title = incomingNumber.replace("%2B", "+")
                                    // notification
                                    sendNotification(
                                        title,
                                        name,
                                        names,
                                        number,
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        phoneCountryKey,
                                        ""
                                    )

                                    // Same foreground-start rule as in the company branch.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                        startForegroundService(resultsIntent)
                                    } else {
                                        startService(resultsIntent)
                                    }
                                    stopForeground(true)
                                    stopSelf()
                                }

                            } else {
                                stopForeground(true)
                                stopSelf()
                            }
                        }

                    } else if (responseJson.getString("code") == "4000") {
                        // The service is stopped before any login handling, so the lookup ends
                        // whatever the result text is.
                        stopForeground(true)
                        stopSelf()
                        // Only the exact text "No session" opens LoginActivity.
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                        // that is not an activity.
                        if (responseJson.getString("result") == ("No session")) {
                            //Still no session
                            val intent = Intent(context, LoginActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                            TastyToast.makeText(
                                context, context.getString(R.string.login_again),
                                TastyToast.LENGTH_LONG, TastyToast.INFO
                            ).show()
                        }
                    } else { stopForeground(true); stopSelf() }
                }

                // Transport or server failures stop the service without recording anything.
                override fun onServerError(commandType: CommandTypes, responseStr: String) {
                    stopForeground(true)
                    stopSelf()
                    Log.e("Error", responseStr)
                }
            })
    }


    /**
     * Posts one tappable notification titled msg that opens a result screen. An empty job selects
     * NewResultActivity, and any other job selects newSpecialUserSearchResult with the company
     * fields.
     */
    internal fun sendNotification(
        msg: String,
        name: String,
        names: String,
        mobile: String,
        job: String,
        email: String,
        id: String,
        photos: String,
        address: String,
        company: String,
        gender: String,
        code: String,
        desc: String
    ) {
        val intent: Intent
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // An empty job means a contact result. That screen starts in a fresh task with any earlier
        // task cleared.
        if (job == "") {
            // not company
            intent = Intent(this, NewResultActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        } else {
            intent = Intent(this, newSpecialUserSearchResult::class.java)
            intent.putExtra("job", job)
            intent.putExtra("email", email)
            intent.putExtra("photos", photos)
            intent.putExtra("id", id)
            intent.putExtra("address", address)
            intent.putExtra("company", company)
            intent.putExtra("gender", gender)
            intent.putExtra("code", code)
            intent.putExtra("cname", "")
            intent.putExtra("description", desc)
        }

        // Extras shared by both screens. "number" has an encoded plus decoded, and "code" and
        // "cname" are set again with the same values.
        intent.putExtra("notify", true)
        intent.putExtra("name", name)
        intent.putExtra("names", names)
        intent.putExtra("number", mobile.replace("%2B", "+"))
        intent.putExtra("code", code)
        intent.putExtra("cname", "")
        try {
            // For example, "201234567890" becomes "34567890" and then 34567890. Numbers under five
            // characters, non-digits, or digit runs too large for an Int throw, and the old value
            // is kept.
            NOTIFICATION_ID = mobile.substring(4).toInt()
        } catch (e: Exception) {
        }

        // Inclusive range 0 to 10000. The value is both the PendingIntent request code and the
        // notification id, so two calls only replace each other when they draw the same number.
        val randomNumber = (0..10000).random()

        // FLAG_CANCEL_CURRENT drops any pending intent with the same request code and intent.
        // FLAG_IMMUTABLE satisfies the mutability flag that API 31 and above require.
        val contentIntent = PendingIntent.getActivity(
            CallsReceiver.context,
            randomNumber,
            intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        //Creating Notification builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creating a channel
            if (mNotificationManager!!.getNotificationChannel("default_channel_id") == null) {
                // The channel is created only when "default_channel_id" does not exist yet. "desc"
                // is the channel name users see in settings.
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel("default_channel_id", "desc", importance)

                mNotificationManager!!.createNotificationChannel(channel)
            }
        }
        // The body text is empty, so the notification shows only the number as its title.
        // Auto-cancel removes it when tapped.
        val builder = NotificationCompat.Builder(
            this, "default_channel_id"
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(msg)
            .setContentText("")
            .setChannelId("default_channel_id")
            .setAutoCancel(true)


        builder.setContentIntent(contentIntent)
        // Posted under the random id, so several lookups can show side by side.
        mNotificationManager!!.notify(randomNumber, builder.build())
    }

    /**
     * Replays a stored response through the same two branches as the network callback. It writes
     * history, preferences and a notification, and starts ResultsService, but adds no cache entry.
     */
    fun getFromCache(context: Context, responseJson: JSONObject) {
        val obj_main: JSONObject
        obj_main = responseJson.getJSONObject("result")
        // Same company test as in the callback: a "packType" key means flat company fields.
        if (obj_main.has("packType")) {
            //Companies
            val namesArr = obj_main.getJSONArray("contName")
            val names = namesArr.toString()
            val resultsIntent = Intent(
                context,
                ResultsService::class.java
            )
            // Absent optional keys give "". A JSON null gives the text "null".
            val photos: String = if (obj_main.has("photoStr")) {
                obj_main.getString("photoStr")
            } else ""
            val email: String = if (obj_main.has("advEmail")) {
                obj_main.getString("advEmail")
            } else ""
            val job: String = if (obj_main.has("jobTitle")) {
                obj_main.getString("jobTitle")
            } else ""
            val nameArray = obj_main.getJSONArray("contName")
            val name = nameArray.optString(0)
            val number: String

            // Required here too: getString throws when "fullPhone" is missing, and onStartCommand
            // catches that and stops.
            val fullPhone = obj_main.getString("fullPhone")
            number = if (fullPhone.isNotEmpty()) {
                fullPhone
            } else {
                ""
            }
            val gender: String = if (obj_main.has("advGender")) {
                obj_main.getString("advGender")
            } else ""
            val id = obj_main.getString("userId")
            val address: String = if (obj_main.has("address")) {
                obj_main.getString("address")
            } else ""
            val company: String = if (obj_main.has("company")) {
                obj_main.getString("company")
            } else ""
            val netName: String = if (obj_main.has("netName")) {
                obj_main.getString("netName")
            } else ""
            val phoneCountryKey: String
            // Unlike the network path, a null company country becomes "Unknown" here.
            phoneCountryKey =
                if (obj_main.getString("phoneCountry") != "null") {
                    obj_main.getString("phoneCountry")
                } else {
                    "Unknown"
                }

            val status = obj_main.getString("check")
            val description: String
            description =
                if (obj_main.getString("description") != "null") {
                    obj_main.getString("description")
                } else {
                    "unknown"
                }
            // The check flag is acted on again, so a cached "C" sets byNumberId to "1" on every
            // cache hit.
            when (status) {
                "F" -> Log.e("Don't", "Don't check")
                "T" -> Log.e("Do", "Do check")
                "C" -> MyPreferenceManager.saveToSharedPreferences(
                    context,
                    Constants.byNumberId,
                    "1"
                )
            }
            val db = DatabaseHandler(context)
            calendar = Calendar.getInstance()
            dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
            datetime = dateformat!!.format(calendar!!.time)
            // The history row gets a fresh timestamp, so each replayed call is logged as a new
            // incoming call.
            db.addToCallHistory(
                CallHistoryModel(
                    name,
                    number,
                    "in",
                    datetime!!,
                    "",
                    phoneCountryKey.toLowerCase()
                )
            )

            MyPreferenceManager.saveToSharedPreferences(
                context,
                Constants.callType,
                "prem"
            )
            MyPreferenceManager.saveToSharedPreferences(
                context,
                Constants.callinorout,
                "in"
            )

            resultsIntent.putExtra("address", address)
            resultsIntent.putExtra("company", company)
            resultsIntent.putExtra("number", number)
            resultsIntent.putExtra("names", names)
            resultsIntent.putExtra("job", job)
            resultsIntent.putExtra("email", email)
            resultsIntent.putExtra("photos", photos)
            resultsIntent.putExtra("id", id)
            resultsIntent.putExtra("country", phoneCountryKey)
            resultsIntent.putExtra("netName", netName)


            // As online, an empty name list skips the notification and the results service after
            // history is written.
            if (nameArray.length() == 0) {
                stopForeground(true)
                stopSelf()
            } else {

                // There is no incoming number in this path, so the title is built from the stored
                // "fullPhone".
                val title = number.replace("%2B", "+")

                // notification for company
                sendNotification(
                    title,
                    name,
                    name,
                    number,
                    job,
                    email,
                    id,
                    photos,
                    address,
                    company,
                    gender,
                    phoneCountryKey,
                    description
                )

                // Same foreground-start rule as in the callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    startForegroundService(resultsIntent)

                } else {

                    startService(resultsIntent)
                }
                stopForeground(true)
                stopSelf()
            }


        } else {
            if (obj_main.has("contResult")) {
                //الارقام الهاتفيه
                val cont_result: JSONArray
                // Contact-list branch, built like its network counterpart from the first entry.
                cont_result = obj_main.getJSONArray("contResult")
                // An empty cached list stops the service without recording.
                if (cont_result.length() == 0) {
                    stopForeground(true)
                    stopSelf()
                } else {
                    val check = cont_result.getJSONObject(0)["check"]
                    when (check) {
                        "F" -> Log.e(
                            "Don't",
                            "Don't check"
                        )
                        "T" -> Log.e("Do", "Do check")
                        "C" -> {
                            Log.e(
                                "cancel",
                                "cancel user"
                            )
                            MyPreferenceManager.saveToSharedPreferences(
                                context,
                                Constants.byNumberId,
                                "1"
                            )
                        }
                    }
                    // Number, timestamp and the first entry's country feed the history row below.
                    val number = obj_main.getString("fullPhone")
                    val names = cont_result.toString()
                    val db = DatabaseHandler(context)
                    calendar = Calendar.getInstance()
                    dateformat =
                        SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
                    datetime = dateformat!!.format(calendar!!.time)

                    //add country for phone result
                    val phoneCountryKey: String = if (
                        cont_result.getJSONObject(0)
                            .getString("phoneCountry") != "null"
                    ) {
                        cont_result.getJSONObject(0)
                            .getString("phoneCountry")
                    } else {
                        "Unknown"
                    }

                    // Name of the first entry, used for history and the notification.
                    val name = JSONObject(cont_result[0].toString()).getString("name")
                    val historyModel = CallHistoryModel(
                        name,
                        number,
                        "in",
                        datetime!!,
                        "",
                        phoneCountryKey.toLowerCase()
                    )

                    val netName: String =
                        cont_result.getJSONObject(0).getString("netName")
                    db.addToCallHistory(historyModel)
                    MyPreferenceManager.saveToSharedPreferences(
                        context,
                        Constants.callinorout,
                        "in"
                    )
                    MyPreferenceManager.saveToSharedPreferences(
                        context,
                        Constants.callType,
                        "normal"
                    )
                    // Same four extras as the online contact branch.
                    val resultsIntent = Intent(
                        context,
                        ResultsService::class.java
                    )
                    resultsIntent.putExtra("number", number)
                    resultsIntent.putExtra("names", names)
                    resultsIntent.putExtra("country", phoneCountryKey)
                    resultsIntent.putExtra("netName", netName)

                    val title = number.replace("%2B", "+")

                    // notification
                    sendNotification(
                        title,
                        name,
                        names,
                        number,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        phoneCountryKey,
                        ""
                    )

                    // This service stops right after handing off, whichever start call was used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        startForegroundService(resultsIntent)
                    } else {

                        startService(resultsIntent)
                    }
                    stopForeground(true)
                    stopSelf()
                }
            } else {
                // A result with neither "packType" nor "contResult" just stops.
                stopForeground(true)
                stopSelf()
            }
        }
    }

    /**
     * No binder is offered, so the service can only be started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * On API 26 and above, creates the "my_app" channel and enters the foreground with an ongoing
     * notification. A service launched with startForegroundService must do this soon after it
     * starts. Below API 26 nothing is shown.
     */
    override fun onCreate() {
        super.onCreate()
        ctx = this

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "my_app"
            val channelName = "MyApp"
            val channel =
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
            val manager = getSystemService(NotificationManager::class.java)
            // Creating a channel with an existing id does not add a second channel, so repeated
            // starts are harmless here.
            manager.createNotificationChannel(channel)
            val builder = NotificationCompat.Builder(
                this,
                NOTIFICATION_CHANNEL_ID
            )
            val notification: Notification = builder.setContentText("New call Running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSmallIcon(R.mipmap.ic_launcher, 0)
                .setSound(null)
                .setOngoing(true).build()


            notification.flags = Notification.FLAG_NO_CLEAR
            // nextInt(50) + 1 yields 1 to 50, which keeps the id non-zero as startForeground
            // requires.
            startForeground(java.util.Random().nextInt(50) + 1, notification)

        }

    }


    /**
     * Decides between cache and network for the "number" extra. Any early exit stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Any exception from parsing, the database or the lookup start stops the service, and
        // the method still returns START_NOT_STICKY.
        try {
            if (intent != null && intent.extras != null) {
                Log.e("intent service", "started")
                val incomingNumber = intent.getStringExtra("number")
                // This fixed value stops the service at once and returns START_STICKY, skipping
                // the normal START_NOT_STICKY return at the end.
                if (incomingNumber == "5645564544554455544454544545454545544") {
                    stopForeground(true)
                    stopSelf()
                    return START_STICKY
                } else {
                    // Only the exact stored text "false" blocks lookups. Any other value lets them
                    // run.
                    if (MyPreferenceManager.getFromSharedPreferences(
                            this,
                            Constants.isIncomingAllowed
                        ) != "false"
                    ) {
                        // Requiring more than nine characters keeps the nine-character cut below
                        // in range. For example, "01234567890" has 11 characters and gives the key
                        // "234567890".
                        if (incomingNumber != null && incomingNumber.length > 9) {


                            // Online, a cache hit is still preferred, and the web service is
                            // called only on a miss.
                            if (Utils.isNetworkAvailableAPI29(this)) {
                                Log.e("connection", " Great  You   have connection")

                                // Every cached number is loaded just to test membership. A null
                                // phoneNumber throws at the !!, which the outer catch turns into a
                                // stop.
                                val db = DatabaseHandler(this)  //Database Instance
                                val cachedNumbers: ArrayList<String> = arrayListOf()
                                val cacheEntries: List<CasheModel> = db.getallCashe()
                                for (cacheEntry in cacheEntries) {
                                    cachedNumbers.add(cacheEntry.phoneNumber!!)
                                }
                                // Matching uses the last nine characters, so differing country
                                // prefixes or leading zeros still hit the same entry.
                                if (cachedNumbers.contains(incomingNumber.substring(incomingNumber.length - 9, incomingNumber.length))) {
                                    // The stored response text is parsed and replayed without any
                                    // network call.
                                    getFromCache(
                                        this,
                                        JSONObject(db.getCashed(incomingNumber.substring(incomingNumber.length - 9, incomingNumber.length)).stringJSON)
                                    )
                                    Log.e("from", "cache")
                                } else {

                                    Log.e("search", "Ws")
                                    // Connectivity is checked again just before the web request. A
                                    // loss at this point stops the service.
                                    if (Utils.isNetworkAvailableAPI29(this)) {
                                        searchForNumber(this, incomingNumber)
                                        Log.e("from", "webservice")

                                    } else {
                                        Log.e("con", "No connection")
                                        stopSelf()
                                        stopForeground(true)

                                    }
                                }


                            } else {
                                // Offline, only the cache can answer, and a miss stops the
                                // service.
                                val db = DatabaseHandler(this)  //Database Instance
                                val cachedNumbers: ArrayList<String> = arrayListOf()
                                val cacheEntries: List<CasheModel> = db.getallCashe()
                                for (cacheEntry in cacheEntries) {
                                    cachedNumbers.add(cacheEntry.phoneNumber!!)
                                }
                                // Same nine-character key as the online path.
                                if (cachedNumbers.contains(incomingNumber.substring(incomingNumber.length - 9, incomingNumber.length))) {
                                    getFromCache(
                                        this,
                                        JSONObject(db.getCashed(incomingNumber.substring(incomingNumber.length - 9, incomingNumber.length)).stringJSON)
                                    )
                                    Log.e("from", "scache")
                                } else {
                                    Log.e("con", "No connection")
                                    stopSelf()
                                    stopForeground(true)

                                }
                            }

                        }
                        else { stopForeground(true); stopSelf() }
                    }
                    else { stopForeground(true); stopSelf() }

                }

            } else { stopForeground(true); stopSelf() }
        } catch (ex: Exception) {
            // Any exception in the checks, the database reads or the lookup start lands here and
            // stops the service.
            stopForeground(true)
            stopSelf()
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed while
        // no start requests are pending.
        return START_NOT_STICKY
    }

}
