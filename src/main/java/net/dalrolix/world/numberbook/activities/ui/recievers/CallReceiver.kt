/*
 * Reacts to phone-call events. For an incoming call whose last nine digits match a saved
 * call-history entry, it silences and ends the call by reflection. For an outgoing call, it looks
 * the number up either in a local cache or through an encrypted server request, then shows the
 * result. getFromCache parses a lookup response in one of two shapes, records the call in history,
 * saves the callType and callinorout preferences, posts a notification and calls
 * showToastWithoutService. That method builds a draggable window overlay and hands off to
 * ShowToast to fill its views. callContext, the overlay views and the window params are instance
 * fields shared by these methods, so a call callback must set callContext before any overlay code
 * runs; cancelResult removes the overlay afterwards.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Picasso

import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer

import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.adapters.IncommingCallResultAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newSpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.sqllite.CallHistoryModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Call-state receiver whose callbacks come from PhonecallReceiver. Only the incoming-call-received
 * and outgoing-call-started callbacks do any work. The other fields hold the most recently built
 * overlay, so each new overlay overwrites the references to the previous one.
 */
class CallReceiver : PhonecallReceiver() {
    /**
     * Set at the start of onIncomingCallReceived and onOutgoingCallStarted.
     * showToastWithoutService, ShowToast, initAddView and the renew request all dereference it
     * with !!, so they fail if neither callback has run on this instance.
     */
    var callContext: Context? = null
    /**
     * Only read in cancelResult, where a non-null value causes ResultsService to be stopped, after
     * which the field is reset to null.
     */
    internal var timer: Timer? = null
    /**
     * Window parameters of the overlay. They are built in showToastWithoutService, and the drag
     * listener then changes their x and y and pushes them back through updateViewLayout.
     */
    internal var params: WindowManager.LayoutParams? = null
    internal var windowManager: WindowManager? = null
    /**
     * Root container of the overlay. It is non-null while the overlay exists, and cancelResult
     * removes it from the window and sets it to null.
     */
    internal var ll: LinearLayout? = null
    internal var mobileNumber: String? = null
    private val TAG = "callReceiver"
    var id: String? = null
    private var mNotificationManager: NotificationManager? = null
    /**
     * Gravity flags written by setPosition just before they are copied into params.gravity.
     */
    internal var position: Int = 0
    /**
     * Fixed id 1, so each new notification replaces the previous one instead of stacking.
     */
    var NOTIFICATION_ID = 1
    private var adView: AdView? = null
    var phoneTv: TextView? = null
    internal var mobileText: TextView? = null
    internal var results: String? = null
    var countryTv: TextView? = null
    var carrierTV: TextView? = null
    var emailTv: TextView? = null
    var nameTv: TextView? = null
    internal var nameProfile: String? = null
    var img_caller: ImageView? = null
    var imgSilent: TextView? = null
    var commingIntent: Intent? = null
    internal var usersListView: ListView? = null
    var imgAnswer: TextView? = null
    var imgCancel: TextView? = null

    var photoNames: String? = null
    var calendar: Calendar? = null
    var datetime: String? = null
    private var db: DatabaseHandler? = null
    /**
     * 30 * 1000 = 30000 milliseconds.
     */
    private val duration = (30 * 1000).toLong()
    var tvJob: TextView? = null
    var dateformat: SimpleDateFormat? = null


    /**
     * All call-state detection is left to PhonecallReceiver.onReceive; this override only
     * delegates to it.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
    }

    /**
     * Ends the call only when the caller's last nine digits match the last nine digits of some
     * call-history entry. Any other incoming call is left alone.
     */
    override fun onIncomingCallReceived(ctx: Context, number: String, start: Date) {

        callContext = ctx
        Log.e("test", "incoming")
        db = DatabaseHandler(ctx)

        // getall() is forced non-null, and every entry's phoneNumber is forced non-null too, so a
        // history row with a null number throws here.
        val callHistory = db!!.getall()!!
        val historySuffixes = ArrayList<String>()
        for (historyCall in callHistory) {
            // takeLast(9) returns the whole string when it is shorter than nine characters, so
            // short numbers are compared in full. For example, "+966501234567" becomes
            // "501234567".
            historySuffixes.add(historyCall.phoneNumber!!.takeLast(9))
        }
        val numberSuffix = number.takeLast(9)
        if (historySuffixes.contains(numberSuffix)) {
            // From KITKAT_WATCH on, reflection goes through the TelephonyManager's getITelephony.
            // Older versions use disconnectCall, which reaches the "phone" service through
            // ServiceManager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                val telephony = ctx
                        .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                try {
                    // Uses the runtime class of the manager instance, so getDeclaredMethod
                    // searches that concrete class only and not its superclasses.
                    val telephonyClass = Class.forName(telephony.javaClass.name)
                    val getITelephony = telephonyClass.getDeclaredMethod("getITelephony")
                    getITelephony.isAccessible = true
                    val iTelephony = getITelephony.invoke(telephony)
                    val telephonyInterface = Class.forName(iTelephony.javaClass.name)
                    val endCall = telephonyInterface.getDeclaredMethod("endCall")
                    // Both methods are looked up before either is invoked, so if either lookup
                    // fails the ringer is left untouched and the call keeps ringing.
                    val silenceRinger = telephonyInterface.getDeclaredMethod("silenceRinger")
                    silenceRinger.invoke(iTelephony)
                    endCall.invoke(iTelephony)
                } catch (e: Exception) {
                    // Any reflection failure is only printed, and the call then rings on normally.
                    e.printStackTrace()
                }

            } else {
                disconnectCall()
            }

        }

    }

    /**
     * Looks up the dialled number when outgoing lookups are allowed. Cached results are shown
     * whether or not the device is online, but a server search happens only with a network
     * connection.
     */
    override fun onOutgoingCallStarted(context: Context, number: String?, start: Date) {
        callContext = context
        // Only the exact string "false" disables the lookup, so an unset preference still lets it
        // run.
        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.isoutgoingAllowed) == "false")
            return
        if (number == null) return
        // The length check guarantees the nine-character substring below is in range. A number of
        // nine or fewer characters triggers nothing.
        if (number.length > 9) {
            if (Utils.haveNetworkConnection(context)) {
                Log.e("connection", " Great You have connection")
                val handler = DatabaseHandler(context)
                val cacheEntries = handler.getallCashe()
                val cachedNumbers = ArrayList<String>()
                for (cacheEntry in cacheEntries) {
                    cachedNumbers.add(cacheEntry.phoneNumber!!)
                }
                // The cache is keyed by the last nine characters. For example, "00966501234567"
                // (14 chars) gives substring(5, 14) = "501234567", which must equal a stored
                // phoneNumber exactly.
                val numberSuffix = number.substring(number.length - 9, number.length)
                if (cachedNumbers.contains(numberSuffix)) {
                    val cached = handler.getCashed(numberSuffix)
                    // The cached row holds the full response JSON, so a cache hit goes through the
                    // same parser as a fresh server response.
                    getFromCache(context, JSONObject(cached.stringJSON))
                } else {
                    // A cache miss with a connection goes to the server. The reply is handled by
                    // CallSearchRequestCallback, which receives this receiver and the number.
                    searchForNumber(context, number)
                }


            }
            else {
                Log.e("connection", "You don't have connection")
                val handler = DatabaseHandler(context)
                val cacheEntries = handler.getallCashe()
                val cachedNumbers = ArrayList<String>()
                for (cacheEntry in cacheEntries) {
                    cachedNumbers.add(cacheEntry.phoneNumber!!)
                }
                val numberSuffix = number.substring(number.length - 9, number.length)
                if (cachedNumbers.contains(numberSuffix)) {
                    val cached = handler.getCashed(numberSuffix)
                    getFromCache(context, JSONObject(cached.stringJSON))
                }

            }
        }


    }

    /**
     * Builds the search request body from stored preferences and the SIM's country, then sends it
     * encrypted.
     */
    private fun searchForNumber(context: Context, number: String) {


        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // The token comes from the default shared preferences under the literal key "rtoken" and
        // falls back to an empty string when missing.
        val rToken = sp.getString("rtoken", "")
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // simCountryIso gives the SIM provider's ISO country code and is sent as countryId.
        val simCountryISO = telephonyManager.simCountryIso
        val jsonObject = JSONObject()
        // A mobUserId is sent only when PACKAGE_ID is not "1"; for package "1" it is sent empty.
        if ((MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID)) != "1") {
            jsonObject.put("mobUserId", MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberId))
        } else {
            jsonObject.put("mobUserId", "")
        }
        jsonObject.put("countryId", simCountryISO)
        jsonObject.put("phoneNo", number)
        jsonObject.put("token", rToken)
        jsonObject.put("countryKey", "")


        val parameterBody = jsonObject.toString()
        Log.e("search params :", parameterBody)
        // The request body is the encrypted JSON text, with the plain-text version logged above
        // before encryption.
        sendCallSearchRequest(DataEncryption.encrypt(parameterBody), context, number)
    }


    private fun sendCallSearchRequest(encryptedStringJsonObject: String, context: Context, number: String) {
        // BusinessController performs the request; the callback gets the context, this receiver
        // and the original unshortened number.
        BusinessController.getInstance(context).sendCallSearchData(context, encryptedStringJsonObject, CallSearchRequestCallback(context,this,number))
    }


    /**
     * Parses a lookup response whose "result" object has one of two shapes. With "packType" it is
     * a premium profile with a string array "contName". With "contResult" it is an array of name
     * objects. A result with neither key does nothing.
     */
    fun getFromCache(context: Context, responseJson: JSONObject) {

        val resultObject = responseJson.getJSONObject("result")
        if (resultObject.has("packType")) {
            // contName is required in the premium shape; getJSONArray throws if it is missing. The
            // optional fields below default to empty strings instead.
            val contNamesArray = resultObject.getJSONArray("contName")
            val results = contNamesArray.toString()
            val intent = Intent(context, ResultsService::class.java)
            val address: String
            val company: String
            val photos: String
            val email: String
            val phone: String
            val dbID: String
            val phoneCountry = resultObject.getString("phoneCountry")
            var netName = ""
            val job: String
            // Each optional field uses has() so a missing key yields "" rather than a
            // JSONException, while phoneCountry, fullPhone, userId, check and description are
            // required.
            photos = if (resultObject.has("photoStr"))
                resultObject.getString("photoStr")
            else
                ""
            email = if (resultObject.has("advEmail"))
                resultObject.getString("advEmail")
            else
                ""
            job = if (resultObject.has("jobTitle"))
                resultObject.getString("jobTitle")
            else
                ""

            val name: String
            // optString(0) returns "" for an empty array, so name is empty rather than throwing
            // when contName has no entries.
            name = resultObject.getJSONArray("contName").optString(0)
            phone = resultObject.getString("fullPhone")
            val gender = if (resultObject.has("advGender"))
                resultObject.getString("advGender")
            else
                ""
            dbID = resultObject.getString("userId")
            address = if (resultObject.has("address"))
                resultObject.getString("address")
            else
                ""
            company = if (resultObject.has("company"))
                resultObject.getString("company")
            else
                ""
            if (resultObject.has("netName")) {
                netName = resultObject.getString("netName")
            }

            val check = resultObject.getString("check")
            var description = resultObject.getString("description")
            // The server can send the literal text "null"; that case is replaced with "unknown",
            // and any other value is kept unchanged.
            if (description != "null") {
                description = resultObject.getString("description")
            } else {
                description = "unknown"
            }

            // "C" stores "1" as byNumberId, which is later sent as mobUserId in searches. "F" and
            // "T" only log, and any other value does nothing.
            when (check) {
                "C" -> MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")
                "F" -> Log.e("Don't", "Don't check")
                "T" -> Log.e("Do", "Do check")
            }

            val handler = DatabaseHandler(context)
            calendar = Calendar.getInstance()
            // Format such as "05-Mar-2024 02:07:09 PM"; month and AM/PM text follow the default
            // locale.
            dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
            datetime = dateformat!!.format(calendar!!.getTime())
            // The history entry is written before the empty-names check below, so an empty
            // contName still records the call.
            handler.addToCallHistory(CallHistoryModel(contNamesArray.optString(0), phone, "out", datetime!!, "", phoneCountry.lowercase(Locale.getDefault())))
            // The overlay methods branch on callType and callinorout, so both are saved before
            // showToastWithoutService is called.
            MyPreferenceManager.saveToSharedPreferences(context, Constants.callType, "prem")
            MyPreferenceManager.saveToSharedPreferences(context, Constants.callinorout, "out")

            intent.putExtra("address", address)
            intent.putExtra("company", company)
            intent.putExtra("number", phone)
            intent.putExtra("names", results)
            intent.putExtra("job", job)
            intent.putExtra("email", email)
            intent.putExtra("photos", photos)
            intent.putExtra("id", dbID)
            intent.putExtra("country", phoneCountry)
            intent.putExtra("netName", netName)
            // An empty contName stops here, after history and preferences are saved but before any
            // notification or overlay.
            if (contNamesArray.length() == 0) return
            // name is passed both as the name and as the names argument, and the phone number
            // becomes the notification title. jobTitle decides which activity the notification
            // opens.
            sendNotification(context, phone, name, name, phone, job, email, dbID, photos, address, company, gender, phoneCountry, description)
            showToastWithoutService(address, company, phone, results, job, email, photos, dbID, phoneCountry, netName)


        } else if (resultObject.has("contResult")) {
            val contResult = resultObject.getJSONArray("contResult")
            // An empty contResult returns before anything is recorded or saved.
            if (contResult.length() == 0) return
            // Only the first result's check value is acted on, using the same meanings as the
            // premium branch.
            val check = contResult.getJSONObject(0).get("check")
            when (check) {
                "C" -> {
                    Log.e("cancel", "cancel user")
                    MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")
                }
                "F" -> Log.e("Don't", "Don't check")
                "T" -> Log.e("Do", "Do check")
            }
            val phone = resultObject.getString("fullPhone")
            val contNamesArray = contResult.toString()
            val handler = DatabaseHandler(context)
            calendar = Calendar.getInstance()
            dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
            datetime = dateformat!!.format(calendar!!.getTime())
            val phoneCountry = contResult.getJSONObject(0).getString("phoneCountry")
            val firstResult = JSONObject(contResult.get(0).toString())
            // The first result's "name" is used for the history row and the notification. The
            // whole array is passed on as text for ShowToast to list.
            val name = firstResult.getString("name")

            val historyModel = CallHistoryModel(name, phone, "out", datetime!!, "", phoneCountry.lowercase(Locale.getDefault()))
            val netName = contResult.getJSONObject(0).getString("netName")
            handler.addToCallHistory(historyModel)
            MyPreferenceManager.saveToSharedPreferences(context, Constants.callinorout, "out")
            MyPreferenceManager.saveToSharedPreferences(context, Constants.callType, "normal")
            val intent = Intent(context, ResultsService::class.java)
            intent.putExtra("number", phone)
            intent.putExtra("names", contNamesArray)
            intent.putExtra("country", phoneCountry)
            intent.putExtra("netName", netName)
            // job is passed as "", so this notification always opens NewResultActivity.
            sendNotification(context, phone, name, contNamesArray, phone, "", "", "", "", "", "", "", phoneCountry, "")
            // Passes the number, the names array, the country and the carrier name, with empty
            // strings for all premium-only fields.
            showToastWithoutService("", "", phone, contNamesArray, "", "", "", "", phoneCountry, netName)


        }
    }

    /**
     * Answer, end and missed-call events are accepted but ignored.
     */
    override fun onIncomingCallAnswered(ctx: Context, number: String, start: Date) {
    }

    override fun onIncomingCallEnded(ctx: Context, number: String, start: Date?, end: Date) {

    }

    override fun onOutgoingCallEnded(ctx: Context, number: String, start: Date?, end: Date) {
    }

    override fun onMissedCall(ctx: Context, number: String, start: Date?) {
    }


    /**
     * Inflates the premium or normal overlay layout, wraps it in a transparent LinearLayout, and
     * adds it to the window with drag support. Then it calls ShowToast to fill the views, which
     * happens even when the overlay could not be added.
     */
    fun showToastWithoutService(address: String, company: String, phone: String, names: String, job: String, email: String, photos: String, dbID: String, phoneCountry: String, netName: String) {
        Log.e("status ", "without service , without s ")

                // The call type is read through ResultsService.context, not callContext.
                val callType = MyPreferenceManager.getFromSharedPreferences(ResultsService.context, Constants.callType)
                // Everything below uses callContext, so one of the call callbacks must have set it
                // first.
                windowManager = callContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                // "prem" selects the premium layout with job, email and an optional ad. Any other
                // value, including unset, selects the normal layout with a ListView of names.
                if (callType == "prem") {
                    Log.e("onCreate", "onCreate")
                    val inflater = callContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = inflater.inflate(R.layout.new_call_toast, null)

                    val viewGroup = view.findViewById<ViewGroup>(R.id.toast_Lin_layout_root)
                    img_caller = view.findViewById<ImageView>(R.id.caller_image)


                    imgAnswer = view.findViewById<TextView>(R.id.img_open)
                    val linLayout = view.findViewById<LinearLayout>(R.id.ll)
                    val recentUpgradedPackage = MyPreferenceManager.getFromSharedPreferences(callContext!!, Constants.recentUpgradedPackage)
                    // The banner is added only for PACKAGE_ID "1" when recentUpgradedPackage is
                    // empty.
                    if ((MyPreferenceManager.getFromSharedPreferences(callContext!!, Constants.PACKAGE_ID)) == "1" && recentUpgradedPackage == "") {
                        initAddView(linLayout)
                    }

                    imgCancel = view.findViewById<TextView>(R.id.img_cancel)
                    imgSilent = view.findViewById<TextView>(R.id.img_block)
                    nameTv = view.findViewById<TextView>(R.id.tv_name)
                    phoneTv = view.findViewById<TextView>(R.id.test1)
                    tvJob = view.findViewById<TextView>(R.id.tvJob)
                    carrierTV = view.findViewById<TextView>(R.id.tv_carrier)
                    emailTv = view.findViewById<TextView>(R.id.emailTv)
                    val closeImage = view.findViewById<ImageView>(R.id.img_close_toast)
                    countryTv = view.findViewById<TextView>(R.id.country)
                    // The close button removes the overlay via cancelResult, passing
                    // ResultsService.context rather than callContext.
                    closeImage.setOnClickListener {
                        cancelResult(ResultsService.context!!)
                    }

                    ll = LinearLayout(callContext!!)
                    ll!!.orientation = LinearLayout.VERTICAL
                    ll!!.setBackgroundColor(Color.TRANSPARENT)
                    ll!!.addView(viewGroup)
                    // From P on, height is 800 px; from O to before P it is 600 px, with
                    // TYPE_APPLICATION_OVERLAY for both. Below O, height is 600 px with
                    // TYPE_PHONE. NOT_FOCUSABLE keeps key input with the app underneath, and the
                    // other flags let it show over the lock screen and wake the screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            800, // HEIGHT
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            PixelFormat.TRANSLUCENT)
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            600, // HEIGHT
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            PixelFormat.TRANSLUCENT)
                    else
                        params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            600, // HEIGHT
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            PixelFormat.TRANSLUCENT)
                    // The root's own layout width and height are used as the starting x/y offsets
                    // from the chosen gravity.
                    val layoutParams = viewGroup.layoutParams
                    setPosition(callContext!!)
                    params!!.gravity = position
                    params!!.x = layoutParams.width
                    params!!.y = layoutParams.height
                } else {
                    Log.e("onCreate", "onCreate")
                    val inflater = callContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = inflater.inflate(R.layout.new_normal_call_toast, null)

                    val viewGroup = view.findViewById<ViewGroup>(R.id.toast_Lin_layout_root)
                    img_caller = view.findViewById<ImageView>(R.id.caller_image)


                    imgAnswer = view.findViewById<TextView>(R.id.img_open)
                    MyPreferenceManager.getFromSharedPreferences(callContext!!, Constants.recentUpgradedPackage)
                    MyPreferenceManager.getFromSharedPreferences(callContext!!, Constants.PACKAGE_ID)
                    imgCancel = view.findViewById<TextView>(R.id.img_cancel)
                    imgSilent = view.findViewById<TextView>(R.id.img_block)
                    nameTv = view.findViewById<TextView>(R.id.tv_name)
                    phoneTv = view.findViewById<TextView>(R.id.test1)
                    carrierTV = view.findViewById<TextView>(R.id.tv_carrier)
                    val closeImage = view.findViewById<ImageView>(R.id.img_close_toast)
                    countryTv = view.findViewById<TextView>(R.id.country)
                    closeImage.setOnClickListener {
                        cancelResult(ResultsService.context!!)
                    }

                    // Only the normal layout assigns usersListView, which ShowToast fills with an
                    // adapter.
                    usersListView = view.findViewById<ListView>(R.id.usersListView)
                    ll = LinearLayout(callContext)
                    ll!!.orientation = LinearLayout.VERTICAL
                    ll!!.setBackgroundColor(Color.TRANSPARENT)
                    ll!!.addView(viewGroup)
                    // The normal overlay uses 650 px from O on and 800 px below O with TYPE_PHONE,
                    // which is the reverse of the premium sizes on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            650, // HEIGHT
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            PixelFormat.TRANSLUCENT)
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            650, // HEIGHT
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            PixelFormat.TRANSLUCENT)
                    else
                        params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            800, // HEIGHT
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            PixelFormat.TRANSLUCENT)

                    val layoutParams = viewGroup.layoutParams
                    setPosition(callContext!!)
                    params!!.gravity = position
                    params!!.x = layoutParams.width
                    params!!.y = layoutParams.height
                }
                var isMarshmallowOrLater = false

                // From M on, adding an overlay window needs the draw-over-other-apps permission.
                // Without it, nothing is added and no drag listener is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isMarshmallowOrLater = true
                }
                if (isMarshmallowOrLater) {
                    if (Settings.canDrawOverlays(callContext!!)) {
                        windowManager!!.addView(ll, params)
                        try {
                            // The listener keeps its start position between events in its own
                            // fields, so each overlay gets a fresh drag state.
                            ll!!.setOnTouchListener(object : View.OnTouchListener {
                                private var initialX: Int = 0
                                private var initialY: Int = 0
                                private var initialTouchX: Float = 0f
                                private var initialTouchY: Float = 0f

                                /** Lets the overlay be dragged around the screen.  */
                                override fun onTouch(v: View, event: MotionEvent): Boolean {
                                    Log.d("onTouch", "onTouch")
                                    v.performClick()
                                    // DOWN records the window position and the raw finger
                                    // position. MOVE sets the position to start plus finger delta.
                                    // For example, x 0 with rawX 100, moved to rawX 160, gives x
                                    // 60. UP is consumed with no change.
                                    when (event.action) {
                                        MotionEvent.ACTION_DOWN -> {
                                            initialX = params!!.x
                                            initialY = params!!.y
                                            initialTouchX = event.rawX
                                            initialTouchY = event.rawY
                                            return true
                                        }

                                        MotionEvent.ACTION_UP -> {
                                            return true
                                        }

                                        MotionEvent.ACTION_MOVE -> {
                                            params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                                            params!!.y = initialY + (event.rawY - initialTouchY).toInt()
                                            // Null checks guard against a MOVE arriving after
                                            // cancelResult set ll to null.
                                            if (windowManager != null) {
                                                if (ll != null) {
                                                    windowManager!!.updateViewLayout(ll, params)
                                                }
                                            }
                                            return true
                                        }
                                    }
                                    // Any other action returns false so it is not consumed.
                                    return false
                                }
                            })
                        } catch (e: Exception) {

                        }


                    }
                } else {
                    // Below M, no permission check is made and the overlay is always added.
                    windowManager!!.addView(ll, params)
                    try {
                        ll!!.setOnTouchListener(object : View.OnTouchListener {
                            private var initialX: Int = 0
                            private var initialY: Int = 0
                            private var initialTouchX: Float = 0f
                            private var initialTouchY: Float = 0f

                            /** Lets the overlay be dragged around the screen.  */
                            override fun onTouch(v: View, event: MotionEvent): Boolean {
                                Log.d("onTouch", "onTouch")
                                v.performClick()
                                when (event.action) {
                                    MotionEvent.ACTION_DOWN -> {
                                        initialX = params!!.x
                                        initialY = params!!.y
                                        initialTouchX = event.rawX
                                        initialTouchY = event.rawY
                                        return true
                                    }

                                    MotionEvent.ACTION_UP -> {
                                        return true
                                    }

                                    MotionEvent.ACTION_MOVE -> {
                                        params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                                        params!!.y = initialY + (event.rawY - initialTouchY).toInt()
                                        if (windowManager != null) {
                                            if (ll != null) {
                                                windowManager!!.updateViewLayout(ll, params)
                                            }
                                        }
                                        return true
                                    }
                                }
                                return false
                            }
                        })
                    } catch (e: Exception) {

                    }
                }

                // Runs after the overlay is built so its view fields are assigned. It runs on both
                // branches even when the M+ permission check skipped adding the window.
                ShowToast(address, company, phone, names, job, email, photos, dbID, phoneCountry, netName)

    }

    /**
     * Adds a smart banner to the given layout, makes the layout visible and requests an ad. The
     * listed ids are registered as test devices, and a loadAd failure is only printed.
     */
    private fun initAddView(layout: LinearLayout) {
        adView = AdView(callContext)
        adView!!.adUnitId = Constants.googleBanner
        adView!!.setAdSize(AdSize.SMART_BANNER)
        layout.visibility = View.VISIBLE
        layout.addView(adView)
        val adRequest = AdRequest.Builder()
            .addTestDevice("D68A4A99B4D98631844CC6CA166EBE66")
            .addTestDevice("2162DE1B8D3C7FF93D7DDD34727D8CB5")
            .addTestDevice("F2F8BBA3A4952FBFAC3A61A9124F8755")
            .addTestDevice("A3D4333C6FD684CB3F2753B6CA917D13")
            .addTestDevice("9B921A7EA31D97B3AB71ED74410A7C40")
            .addTestDevice("30E726BB88FF897DD457F271B7C61A70")
            .addTestDevice("88A592334698054109F4815805551353")
            .addTestDevice("D35B3959CC200AA2B1096C2FA6FFAAB5").addTestDevice("6837D218F85CDF72E09C9A73FEF83C70")
            .build()
        try {
            adView!!.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fills the overlay views. callType "prem" means a premium profile, where names is a JSON
     * array of strings and job may be empty. Otherwise names is a JSON array of objects, each with
     * a "name" field.
     */
    private fun ShowToast(address: String, company: String, phone: String, names: String, job: String, email: String, photos: String, dbID: String, phoneCountry: String, netName: String) {

        // Creates a fresh DatabaseHandler each time using callContext.
        db = DatabaseHandler(callContext!!)

        // Both fonts are loaded from the app's assets on every call; a missing file makes
        // createFromAsset throw.
        val font = Typeface.createFromAsset(callContext!!.assets, "font.ttf")
        val boldFont = Typeface.createFromAsset(callContext!!.assets, "fontbold.ttf")
        var tvName = ""
        // The premium branch fills job, email, carrier and address, and disables the action
        // buttons for outgoing calls. It then loads the caller photo.
        if (MyPreferenceManager.getFromSharedPreferences(ResultsService.context, Constants.callType) == "prem") {
            if (tvJob != null) {
                tvJob!!.text = job
            }
            emailTv!!.text = email
            carrierTV!!.setText(netName)
            countryTv!!.setText(address)
            emailTv!!.setTypeface(font)
            phoneTv!!.setTypeface(font)
            nameTv!!.setTypeface(boldFont)
            countryTv!!.setTypeface(font)
            tvJob!!.setTypeface(font)
            val callinOrOut = MyPreferenceManager.getFromSharedPreferences(ResultsService.context, Constants.callinorout)
            // For "out", the answer, silence and cancel buttons are all hidden and answer is
            // disabled. Otherwise, only the answer button is hidden.
            if (callinOrOut == "out") {
                imgAnswer!!.isEnabled = false
                imgAnswer!!.visibility = View.INVISIBLE
                imgSilent!!.visibility = View.INVISIBLE
                imgCancel!!.visibility = View.INVISIBLE
            } else {
                imgAnswer!!.visibility = View.INVISIBLE
            }

            photoNames = photos
            id = dbID
            // The photo URL is the base plus id, "-", the first character of photos, and ".jpg".
            // For example, id "42" and photos "3ab" give base + "42-3.jpg", and an empty photos
            // gives "42-.jpg".
            Picasso.with(ResultsService.context).load(APIConstants.imageRetrieveURL + id + "-" + photoNames!!.take(1) + ".jpg").into(img_caller)

        }

        mobileNumber = phone

        // usersStr and usersList are static state on CallsReceiver, read later by the list
        // adapter. They are replaced on every call, and the normal branch sets them again.
        CallsReceiver.usersStr = names

        // names must be a JSON array; JSONArray throws on anything else.
        val results = JSONArray(CallsReceiver.usersStr)

        CallsReceiver.usersList = ArrayList()

        if (MyPreferenceManager.getFromSharedPreferences(ResultsService.context, Constants.callType) == "prem") {

            // This is a loop over indexes 0..lastIndex. An empty array gives lastIndex = -1 and adds
            // nothing. tvName ends up as the last name.
            var i = 0
            val lastIndex = results.length() - 1
            if (i <= lastIndex) {
                do {
                    CallsReceiver.usersList.add(results[i].toString())
                    tvName = results[i].toString()

                    if (i == lastIndex) {
                        break
                    }

                    i++
                } while (true)
            }

        } else {

            // The normal branch shows phoneCountry in the country field, where the premium branch
            // shows the address.
            countryTv!!.setText(phoneCountry)
            carrierTV!!.setText(netName)
            phoneTv!!.setTypeface(font)
            nameTv!!.setTypeface(boldFont)
            countryTv!!.setTypeface(font)
            mobileNumber = phone
            CallsReceiver.usersStr = names
            val namesArray = JSONArray(CallsReceiver.usersStr)

            CallsReceiver.usersList = ArrayList()

            // This reads callinorout through CallsReceiver.context, where the premium branch used
            // ResultsService.context.
            if (MyPreferenceManager.getFromSharedPreferences(CallsReceiver.context, Constants.callinorout) == "out") {
                imgAnswer!!.isEnabled = false
                imgAnswer!!.visibility = View.INVISIBLE
                imgSilent!!.visibility = View.INVISIBLE
                imgCancel!!.visibility = View.INVISIBLE
            }
            // Same index loop as in the premium branch, but each element must be an object with
            // "name". tvName takes the first name rather than the last. For example,
            // [{"name":"A"},{"name":"B"}] lists A and B and shows A.
            var i = 0
            val lastIndex = namesArray.length() - 1
            if (i <= lastIndex) {
                do {
                    val currentNameObject = namesArray.getJSONObject(i)
                    CallsReceiver.usersList.add(currentNameObject.getString("name"))
                    if (i == 0) {
                        tvName = currentNameObject.getString("name")
                    }

                    if (i == lastIndex) {
                        break
                    }

                    i++
                } while (true)
            }

        }

        // The number is shown with "+ " prefixed as given. For example, "966501234567" becomes "+
        // 966501234567".
        phoneTv!!.setText("+ " + mobileNumber)


        // With no names, the name field keeps its layout default and no adapter is set.
        if (results.length() != 0) {

            if (nameTv != null) {
                nameTv!!.setText(tvName)
            }

            // Only the normal call type gets a list adapter.
            if (MyPreferenceManager.getFromSharedPreferences(CallsReceiver.context, Constants.callType) == "normal") {
                if (usersListView != null) {
                    if (CallsReceiver.usersList != null) {
                        usersListView!!.adapter = IncommingCallResultAdapter(CallsReceiver.context, R.layout.list_item_incoming_call_results, CallsReceiver.usersList)
                    }
                }
            }

        }


    }


    /**
     * Removes the overlay when it is attached to a window (non-null windowToken). Otherwise, if
     * timer is set, it stops ResultsService instead. Any exception is swallowed, so a failed
     * removal leaves the state unchanged.
     */
    fun cancelResult(context: Context) {
        try {
            Log.e("cancelResult", "cancelResult")


            if (ll != null) {
                if (ll!!.windowToken != null) {
                    windowManager!!.removeView(ll)
                    // Clearing ll lets a second close click fall through to the timer branch
                    // instead of removing the view twice.
                    ll = null
                    Log.d("cancel", "Removed From window")
                } else {

                    if (timer != null) {

                        context.stopService(Intent(context, ResultsService::class.java))
                        timer = null
                    }
                }
            } else {


                if (timer != null) {

                    context.stopService(Intent(context, ResultsService::class.java))
                    timer = null
                }
            }

        } catch (e: Exception) {

        }

    }

    /**
     * Maps the stored toastPosition to gravity. "" and "center" give CENTER; "top", "bottom" and
     * any other value pin the overlay to that edge, centred horizontally, with unknown values
     * treated as "top".
     */
    private fun setPosition(context: Context) {

        val pos = MyPreferenceManager.getFromSharedPreferences(context, Constants.toastPosition)
        position = when (pos) {
            "" -> Gravity.CENTER
            "top" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "center" -> Gravity.CENTER
            "bottom" -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            else -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * Posts a notification whose title is msg and whose tap opens a result activity carrying the
     * lookup data. An empty job opens NewResultActivity; any other job, including null, opens
     * newSpecialUserSearchResult with the full profile extras.
     */
    fun sendNotification(context: Context, msg: String, name: String, names: String, mobile: String?, job: String?, email: String?, id: String?, photos: String?, address: String?, company: String?, gender: String?, code: String?, desc: String?) {
        mNotificationManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent: Intent
        if (job == "") {
            intent = Intent(context, NewResultActivity::class.java)

        } else {
            intent = Intent(context, newSpecialUserSearchResult::class.java)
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


        intent.putExtra("name", name)
        intent.putExtra("names", names)
        intent.putExtra("number", mobile)
        // code and cname are put again for both targets, so in the premium case they overwrite the
        // identical values set above.
        intent.putExtra("code", code)
        intent.putExtra("cname", "")
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(intent)
        // Request code 1 is fixed, so FLAG_UPDATE_CURRENT replaces the previous pending intent's
        // extras. FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE stops other senders from
        // changing it.
        val resultPendingIntent = stackBuilder.getPendingIntent(
            1,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val default_notification_channel_id = "default_channel_id"
        // Notification channels exist from O on. The channel is created only once, and later calls
        // reuse it, since a channel's importance cannot be changed by recreating it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager!!.getNotificationChannel(default_notification_channel_id) == null) {
                val description = "desc"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel =
                    NotificationChannel(
                        default_notification_channel_id,
                        description,
                        importance
                    )
                mNotificationManager!!.createNotificationChannel(mChannel)

            }
        }
        val mBuilder = NotificationCompat.Builder(context, default_notification_channel_id)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(msg)
            .setContentText("")
            .setChannelId(default_notification_channel_id)
            .setAutoCancel(true)


        mBuilder.setContentIntent(resultPendingIntent)
        mNotificationManager!!.notify(NOTIFICATION_ID, mBuilder.build())
    }

    /**
     * Ends the call through reflection. It loads ITelephony and takes its first nested class, then
     * asks ServiceManager for the "phone" binder and converts it with asInterface before invoking
     * endCall. Any failure along the way is only printed.
     */
    fun disconnectCall() {
        try {
            val telephonyName = "com.android.internal.telephony.ITelephony"
            val telephonyClass: Class<*>
            val telephonyStubClass: Class<*>
            val serviceManagerClass: Class<*>
            val serviceManagerNativeClass: Class<*>
            val endCall: Method
            val telephonyObject: Any
            val serviceManagerObject: Any
            telephonyClass = Class.forName(telephonyName)
            // classes[0] is the first public nested class, which this code relies on to be the
            // stub that offers asInterface.
            telephonyStubClass = telephonyClass.classes[0]
            serviceManagerClass = Class.forName("android.os.ServiceManager")
            serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative")
            val getService =
                serviceManagerClass.getMethod("getService", String::class.java)
            val serviceManagerAsInterface =
                serviceManagerNativeClass.getMethod("asInterface", IBinder::class.java)
            val fakeBinder = Binder()
            // The binder is given a null interface and the descriptor "fake", and
            // serviceManagerAsInterface wraps it as the service-manager object used for
            // getService.
            fakeBinder.attachInterface(null, "fake")
            serviceManagerObject = serviceManagerAsInterface.invoke(null, fakeBinder)
            val phoneBinder = getService.invoke(serviceManagerObject, "phone") as IBinder
            val serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder::class.java)
            telephonyObject = serviceMethod.invoke(null, phoneBinder)
            endCall = telephonyClass.getMethod("endCall")
            endCall.invoke(telephonyObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Sends the stored user id, renew token and status to renewAction as an encrypted JSON body.
     * callContext must already be set by a call callback.
     */
    private fun prepareRenewRequest(status: String) {
        // The user id and renew token come from MyPreferenceManager (Constants.RTOKEN), a separate
        // read from the "rtoken" default-preferences value used in searchForNumber.
        val userId = MyPreferenceManager.getFromSharedPreferences(this.callContext!!, Constants.byNumberId)


        val renewToken = MyPreferenceManager.getFromSharedPreferences(this.callContext!!, Constants.RTOKEN)

        val obj = JSONObject()
        obj.put("userId", userId)
        obj.put("token", renewToken)
        obj.put("renew", status)

        val parameterBody = obj.toString()
        // As with the search request, only the encrypted JSON text is sent.
        sendCancelRequest(DataEncryption.encrypt(parameterBody))


    }

    /**
     * renewAction is sent with a new CancelRequestCallback, which is given no reference to this
     * receiver.
     */
    private fun sendCancelRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this.callContext!!).renewAction(this.callContext!!, encryptedStringJsonObject, CancelRequestCallback())
    }

}
