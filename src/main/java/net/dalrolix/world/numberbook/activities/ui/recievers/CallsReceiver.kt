/*
 * Turns phone-state broadcasts into caller lookups. A ringing call with a number longer than 9
 * characters is matched by its last 9 characters against the local SQLite cache; on a miss, and
 * only with a network connection, an encrypted search request goes to the server. A hit or a
 * successful reply records the call in history. It then shows a draggable overlay window and posts
 * a notification that opens a result screen. Call state, the last number and the parsed names sit
 * in the companion object, so they outlive a single onReceive call. The callType and callinorout
 * preferences are written before showToastWithoutService reads them to pick a layout, and it binds
 * the view fields that ShowToast then fills.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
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

import com.google.android.gms.ads.AdView
import com.sdsmdg.tastytoast.TastyToast
import com.squareup.picasso.Picasso
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer

import org.json.JSONArray
import org.json.JSONObject

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.adapters.IncommingCallResultAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newSpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.sqllite.CallHistoryModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.CasheModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.dalilk.R

/**
 * Instance fields hold the overlay's views and window state. They are set by
 * showToastWithoutService and read by ShowToast, the drag listener and cancelResult, so they only
 * refer to views inflated by this same instance.
 */
class CallsReceiver : BroadcastReceiver() {

    /**
     * Holds the photos string passed to ShowToast; only its first character reaches the image URL.
     */
    var photoNames: String? = null
    /**
     * Target of the Picasso image load; both overlay layouts bind it to R.id.caller_image.
     */
    var img_caller: ImageView? = null
    /**
     * Obtained in showToastWithoutService and reused by cancelResult and the drag listener to
     * remove or move the overlay.
     */
    internal var windowManager: WindowManager? = null
    /**
     * calendar and dateformat are reassigned for every result, only to stamp the call-history row.
     */
    var calendar: Calendar? = null
    var dateformat: SimpleDateFormat? = null
    var commingIntent: Intent? = null
    /**
     * Overlay layout params; the drag listener mutates x and y in place and hands the same object
     * back to updateViewLayout.
     */
    internal var params: WindowManager.LayoutParams? = null
    /**
     * Bound only when the normal layout is inflated, and null in the premium layout, so ShowToast
     * null-checks it before setting the adapter.
     */
    internal var usersListView: ListView? = null

    /**
     * Set from dbID in ShowToast and used as the prefix of the caller image file name.
     */
    var id: String? = null
    /**
     * nameTv, phoneTv, carrierTV and countryTv are bound in both layouts; countryTv comes from
     * R.id.country in the premium layout and from R.id.mob in the normal one.
     */
    var nameTv: TextView? = null
    var phoneTv: TextView? = null
    var carrierTV: TextView? = null
    var countryTv: TextView? = null
    var emailTv: TextView? = null
    /**
     * tvJob and emailTv are assigned only when the premium layout is inflated, so they stay null
     * after a normal-only lookup on this instance.
     */
    var tvJob: TextView? = null
    /**
     * These three controls are found as TextViews under image-like ids, and ShowToast hides them
     * for outgoing calls.
     */
    var imgAnswer: TextView? = null
    var imgCancel: TextView? = null
    var imgSilent: TextView? = null


    /**
     * Shared across receiver instances and calls. This is how a RINGING broadcast can be compared
     * with the state from an earlier broadcast.
     */
    companion object {
        /**
         * Set when OFFHOOK arrives without a preceding RINGING, marking when an outgoing call
         * began.
         */
        private var callStartTime: Date? = null
        /**
         * True from RINGING onward; cleared only by an OFFHOOK that did not follow RINGING.
         */
        private var isIncoming = false
        /**
         * Starts at IDLE, so the first RINGING always differs from it and is processed.
         */
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        /**
         * Receives the dialed number from the outgoing-call broadcast or the ringing number from
         * phone-state broadcasts.
         */
        private var savedNumber: String? = null
        /**
         * lateinit: ShowToast assigns a fresh list before reading it, and reading it before any
         * ShowToast call would throw UninitializedPropertyAccessException.
         */
        lateinit var usersList: ArrayList<String>
        /**
         * Raw names JSON of the most recent result, written by ShowToast.
         */
        var usersStr: String? = null
        /**
         * Initialized once from App.context when the companion loads. ShowToast, the list adapter
         * and the PendingIntent in sendNotification use this, not ctx.
         */
        var context: Context = App.context
    }

    /**
     * Set at the top of onReceive; the many ctx!! uses elsewhere rely on onReceive having run
     * first on this instance.
     */
    internal var ctx: Context? = null

    private var adView: AdView? = null
    internal var bundle: Bundle? = null
    /**
     * Re-fetched from ctx on each sendNotification call.
     */
    private var mNotificationManager: NotificationManager? = null
    /**
     * sendNotification overwrites this with the number after its first four characters whenever
     * that text parses as an Int.
     */
    var NOTIFICATION_ID = 1


    /**
     * Fills the views bound by showToastWithoutService with one result, so it must run after that
     * method on the same instance. The stored callType chooses between premium handling (string
     * names, photo, job, email) and normal handling (name objects plus a list adapter).
     */
    private fun ShowToast(address:String,company: String, phone: String,
                          names: String,
                          job: String,
                          email: String,
                          photos: String, dbID: String, phoneCountry: String,netName: String) {

        db = DatabaseHandler(ctx!!)

        // Typeface.createFromAsset throws if font.ttf or fontbold.ttf is missing from the assets,
        // which would abort the overlay fill.
        var font = Typeface.createFromAsset(ctx!!.assets, "font.ttf")
        var boldFont = Typeface.createFromAsset(ctx!!.assets, "fontbold.ttf")

        // callType "prem" selects the premium field set, with or without a job. tvJob and emailTv
        // are bound only when the premium layout was inflated, which showToastWithoutService does
        // for the same "prem".
        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.callType) == "prem") {

            if (tvJob != null) {
                // org.json returns the text "null" for a JSON null read through getString. So job,
                // email and address arriving as null show as blank instead of the word null.
                tvJob!!.text = if (job == "null") "" else job
            }

            emailTv!!.text = if (email == "null") "" else email

            // The carrier name is shown as given, without the "null" filtering applied to the
            // other premium fields.
            carrierTV!!.text = netName

            countryTv!!.text = if (address == "null") "" else address


            emailTv!!.typeface = font
            phoneTv!!.typeface = font
            nameTv!!.typeface = boldFont
            countryTv!!.typeface = font
            tvJob!!.typeface = font

            // This check reads callinorout through ResultsService.context, while callType above is
            // read through the companion context. "out" hides all three call buttons; any other
            // value hides only the answer button.
            if (MyPreferenceManager.getFromSharedPreferences(ResultsService.context, Constants.callinorout) == "out") {
                imgAnswer!!.isEnabled = false
                imgAnswer!!.visibility = View.INVISIBLE
                imgSilent!!.visibility = View.INVISIBLE
                imgCancel!!.visibility = View.INVISIBLE


            } else {
                imgAnswer!!.visibility = View.INVISIBLE

            }
            // photoNames and id are stored on the instance before the image URL is built from them
            // on the next line.
            photoNames = photos
            id = dbID
            // The image URL is the id, a '-', the first character of photos, and ".jpg". For
            // example, id "42" with photos "3-5" loads "42-3.jpg".
            Picasso.with(ResultsService.context).load(APIConstants.imageRetrieveURL+this.id.toString() + '-' + this.photoNames!!.take(1) + ".jpg").into(img_caller)
        }
        // mobileNumber is the text later shown in phoneTv, for both premium and normal results.
        this.mobileNumber = phone
        // The companion copy lets other code reach the latest names JSON without this instance.
        usersStr = names
        // Stays empty if the names array is empty, and then nameTv is left unchanged by the length
        // check below.
        var shownName = ""
        // names must be a JSON array string. Premium results hold plain strings, and shownName
        // ends as the last one. Normal results hold objects, and shownName is taken from the first
        // object's "name".
        val content = JSONArray(names)
        // A new list replaces the previous result's names, so the adapter never mixes entries from
        // two calls.
        usersList = ArrayList<String>()
        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.callType) == "prem") {
            // For an empty array the range 0..-1 is empty and the loop body does not run.
            for (i in 0..content.length() - 1) {
                usersList.add(content.get(i).toString())
                shownName = content.get(i).toString()
            }
        } else {

            // Normal results set country and carrier text directly, so a JSON null would show as
            // "null" here.
            countryTv!!.text = address
            carrierTV!!.text = netName
            phoneTv!!.typeface = font
            nameTv!!.typeface = boldFont
            countryTv!!.typeface = font
            this.mobileNumber = phone
            usersStr = names

            // Parses the same names string again into a local that shadows the outer content; both
            // have the same length, so the outer check at the end still matches.
            val content = JSONArray(names)
            usersList = ArrayList<String>()
            // Same outgoing rule as the premium branch: with callinorout "out", all three call
            // controls are hidden.
            if (MyPreferenceManager.getFromSharedPreferences(context, Constants.callinorout) == "out") {
                imgAnswer!!.isEnabled = false
                imgAnswer!!.visibility = View.INVISIBLE
                imgSilent!!.visibility = View.INVISIBLE
                imgCancel!!.visibility = View.INVISIBLE

            }
            for (i in 0..content.length() - 1) {

                // getJSONObject throws JSONException if an element is a plain string, so normal
                // results must be arrays of objects.
                val userObject = content.getJSONObject(i)

                // Every element needs a "name" key; a missing key throws and stops the fill
                // partway through.
                usersList.add(userObject.getString("name"))

                // Only the first element's name is shown; the rest reach the list view through
                // usersList.
                if (i == 0) {
                    shownName = userObject.getString("name")
                }
            }

        }

        // The number is shown behind a "+ " prefix, so "15551234567" appears as "+ 15551234567".
        phoneTv!!.text = "+ " + this.mobileNumber

        // An empty names array leaves the name text and the list untouched.
        if (content.length() != 0) {

            nameTv?.text = shownName
            // Only normal results feed the list view; premium results show a single name.
            if (MyPreferenceManager.getFromSharedPreferences(context, Constants.callType) == "normal") {
                if (usersListView != null) {

                    if (usersList != null)
                        usersListView!!.adapter =
                                IncommingCallResultAdapter(
                                        context,
                                        R.layout.list_item_incoming_call_results,
                                        usersList
                                )

                }
            }
        }


    }

    /**
     * Asks the server to delete one photo named databaseId-photo.jpg; "42" and "3" give
     * "42-3.jpg". A null databaseId is joined as the text "null" by Kotlin string concatenation.
     */
    private fun deletePhotoFromServer(i: Int, photo: String, databaseId: String?) {


        BusinessController.getInstance(ctx!!).DeleteImage(ctx!!, databaseId + '-' + photo + ".jpg",object : ApisCallback {
            // Unlike the search and renew replies, this response is parsed as plain JSON with no
            // decryption step.
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                val responseJson = JSONObject(responseData)
                Log.e("call response", responseJson.toString())
                val code = responseJson.getString("code")
                // Only code "200" gives user feedback, a success toast with the server's "result"
                // text; other codes pass silently.
                if (code == "200") {

                    TastyToast.makeText(ctx, responseJson.getString("result"), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                }
            }

            // Transport or server failures are only logged, and no retry is made.
            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                Log.e("Error", responseStr)
            }
        })


    }


    /**
     * Reacts only to changes of call state. RINGING starts a lookup, OFFHOOK without a prior
     * RINGING marks an outgoing call, and IDLE just resets lastState so the next ring is handled.
     */
    private fun onCallStateChanged(context: Context, state: Int, number: String) {


        // Because lastState lives in the companion, a repeated RINGING broadcast for the same call
        // returns here before any lookup. The early return also skips the lastState update at the
        // end.
        if (lastState == state) {
            //No change, debounce extras
            return
        }
        when (state) {
            // Sets isIncoming and savedNumber before checking whether lookups are allowed, so they
            // are updated even when nothing is shown.
            TelephonyManager.CALL_STATE_RINGING -> {

                Log.e("state", "ringing")
                Log.e("num", number)
                isIncoming = true
                savedNumber = number

                // Any stored value other than the exact text "false", including an empty one, lets
                // the lookup run.
                if (MyPreferenceManager.getFromSharedPreferences(context, Constants.isIncomingAllowed) != "false") {
                    if (number != null) {
                        // The cache key is the last 9 characters, so numbers of 9 characters or
                        // fewer are not looked up at all. "0501234567" (10 characters) gives the
                        // key "501234567".
                        if (number.length > 9) {

                            // With a connection, the cache is tried first and the web search is
                            // the fallback; without one, only the cache is consulted.
                            val conn = Utils.haveNetworkConnection(context)
                            if (conn) {


                                Log.e("connection", " Great  You   have connection")

                                // Collects every cached key so that a contains check can decide
                                // between a cache hit and a web search; a row with a null
                                // phoneNumber throws at the !!.
                                var db = DatabaseHandler(context)

                                var cacheEntries = db.getallCashe()

                                val numbers = arrayListOf<String>()

                                for (cacheEntry in cacheEntries) {
                                    val phone = cacheEntry.phoneNumber!!
                                    numbers.add(phone)
                                }

                                // Matches on the last 9 characters, so "+15551234567" and
                                // "15551234567" both look up "551234567" and hit the same entry.
                                if (numbers.contains(number.substring(number.length - 9, number.length))) {

                                    // stringJSON holds the whole decrypted server response saved
                                    // by sendCallSearchRequest, so getFromCache receives the same
                                    // shape as a live reply.
                                    val cached = db.getCashed(number.substring(number.length - 9, number.length))
                                    getFromCache(context, JSONObject(cached.stringJSON))
                                    Log.e("from", "cache")
                                } else {
                                    // A cache miss with a network goes to the server; the reply is
                                    // handled asynchronously in sendCallSearchRequest.
                                    searchForNumber(context, number)
                                    Log.e("from", "webservice")

                                }
                            } else {

                                // Offline path: a cache miss shows nothing and makes no network
                                // request.
                                val db = DatabaseHandler(context)
                                val cacheEntries = db.getallCashe()
                                val numbers = arrayListOf<String>()
                                for (cacheEntry in cacheEntries) {
                                    val phone = cacheEntry.phoneNumber!!
                                    numbers.add(phone)
                                }
                                if (numbers.contains(number.substring(number.length - 9, number.length))) {

                                    val cached = db.getCashed(number.substring(number.length - 9, number.length))
                                    getFromCache(context, JSONObject(cached.stringJSON))

                                    Log.e("from", "scache")

                                }
                            }
                        }
                    }
                }
            }

            TelephonyManager.CALL_STATE_OFFHOOK -> {//Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
            // OFFHOOK reached from IDLE means a call was placed rather than answered, so this
            // records its start time and clears isIncoming. Answering a ringing call leaves both
            // unchanged.
            if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                isIncoming = false
                callStartTime = Date()

            }
            }

        }
        // IDLE has no branch of its own; reaching this line is what resets lastState so the next
        // call's RINGING passes the debounce check.
        lastState = state
    }

    /**
     * Builds a JSON body with the stored user id, the RTOKEN preference and the given renew
     * status, encrypts it, and sends it through sendCancelRequest. Exceptions from reading ctx or
     * from encryption propagate to the caller.
     */
    @Throws(Exception::class)
    private fun prepareRenewRequest(status: String) {

        val userId = MyPreferenceManager.getFromSharedPreferences(ctx!!, Constants.byNumberId)
        val token = MyPreferenceManager.getFromSharedPreferences(ctx!!, Constants.RTOKEN)

        val jsonObj = JSONObject()
        jsonObj.put("userId", userId)
        jsonObj.put("token", token)
        jsonObj.put("renew", status)

        val stringJson = jsonObj.toString()

        sendCancelRequest(DataEncryption.encrypt(stringJson))
    }

    /**
     * Gravity flags chosen by setPosition and copied into params.gravity before the overlay is
     * added.
     */
    internal var position = 0

    /**
     * Sends the encrypted search and handles the reply in a callback. A "200" reply carries either
     * a premium result (has packType) or a normal one (has contResult). Each stores history and
     * cache, sets preferences, then shows the overlay and a notification; mobile is the ringing
     * number used as the notification title.
     */
    private fun sendCallSearchRequest(
        encryptedStringJsonObject: String,
        context: Context,
        mobile: String
    ) {

        BusinessController.getInstance(context)
            .sendCallSearchData(context, encryptedStringJsonObject, object : ApisCallback {
                override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {

                    val decryptedStringJson = DataEncryption.decrypt(responseData)
                    Log.e("response", DataEncryption.decrypt(responseData))
                    // The decrypted text must be JSON with a string "code"; a parse failure throws
                    // inside the callback.
                    val responseJson = JSONObject(decryptedStringJson)
                    Log.e("call response", responseJson.toString())

                    val code = responseJson.getString("code")
                    if (code.equals("200")) {

                        val resultObj = responseJson.getJSONObject("result")

                        // A premium result is recognised by the presence of packType alone; its
                        // value is not read.
                        if(resultObj.has("packType")){
                            // contName is a JSON array of plain name strings, later handed to
                            // ShowToast as namesJson.
                            val usersContent = resultObj.getJSONArray("contName")

                           val namesJson = usersContent.toString()

                            val serviceIntent = Intent(context, ResultsService::class.java)


                            // Optional premium fields default to empty strings when absent; an
                            // empty job later routes the notification to NewResultActivity.
                            var photos = ""
                            if (resultObj.has("photoStr")) {
                                photos = resultObj.getString("photoStr")
                            }

                            var email = ""
                            if (resultObj.has("advEmail")) {
                                email = resultObj.getString("advEmail")
                            }

                            var job = ""
                            if (resultObj.has("jobTitle")) {
                                job = resultObj.getString("jobTitle")
                            }

                            val usersContentArray = resultObj.getJSONArray("contName")

                            // optString(0) gives "" for an empty array instead of throwing.
                            val resName = usersContentArray.optString(0)

                            // fullPhone, userId, phoneCountry, check and description are read with
                            // getString, so a premium reply missing any of them throws before
                            // anything is stored.
                            val mobileNO = resultObj.getString("fullPhone")

                            var gender = ""
                            if (resultObj.has("advGender")) {
                                gender = resultObj.getString("advGender")
                            }

                            val rID = resultObj.getString("userId")
                            var address = ""
                            if (resultObj.has("address")) {
                                address = resultObj.getString("address")
                            }
                            var company = ""
                            if (resultObj.has("company")) {
                                company = resultObj.getString("company")
                            }

                            var phoneCarrier = ""
                            if (resultObj.has("netName")) {
                                phoneCarrier = resultObj.getString("netName")
                            }

                            val phoneCountry = resultObj.getString("phoneCountry")

                            var check = resultObj.getString("check")

                            var description = resultObj.getString("description")

                            // A JSON null description reads as "null" and is replaced so that the
                            // result screen receives "unknown".
                            if (description == "null") {
                                description = "unknown"
                            }

                            // Only "C" has an effect: it stores "1" as byNumberId, which
                            // searchForNumber later sends as mobUserId. "F", "T" and any other
                            // value only log or do nothing.
                            when (check) {
                                "F" -> {
                                    Log.e("Don't", "Don't check")


                                }
                                "T" -> {
                                    Log.e("Do", "Do check")


                                }
                                "C" -> {
                                    MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")


                                }
                            }

                            val dataBase = DatabaseHandler(context)

                            calendar = Calendar.getInstance()
                            // The pattern uses a 12-hour clock with an AM/PM marker and the
                            // default locale's month names.
                            dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
                            datetime = dateformat!!.format(calendar!!.getTime())
                            // The history row takes the first contName entry as the name, marks
                            // the direction "in", and lowercases the country.
                            val callHistoryModel = CallHistoryModel(usersContent.optString(0),
                                mobileNO,
                                "in",
                                datetime!!,
                                 "",
                                phoneCountry.toLowerCase())


                            dataBase.addToCallHistory(callHistoryModel)

                            // The last 9 characters of fullPhone become the cache key, matching
                            // the lookup in onCallStateChanged. A shorter fullPhone is its own
                            // key.
                            val numToSave = mobileNO.takeLast(9)

                            // The full decrypted reply is cached under the 9-character key and
                            // tagged "prem", so a later ring from this number replays it through
                            // getFromCache without a request.
                            val cacheEntry = CasheModel(numToSave, decryptedStringJson, "prem")
                            dataBase.addTocache(cacheEntry)

                            // These preferences must be written before showToastWithoutService,
                            // which reads callType to choose the premium layout; ShowToast reads
                            // callinorout to decide which buttons to hide.
                            MyPreferenceManager.saveToSharedPreferences(context, Constants.callType, "prem")
                            MyPreferenceManager.saveToSharedPreferences(context, Constants.callinorout, "in")
                            serviceIntent.putExtra("address", address)
                            serviceIntent.putExtra("company", company)
                            serviceIntent.putExtra("number", mobileNO)
                            serviceIntent.putExtra("names", namesJson)
                            serviceIntent.putExtra("job", job)
                            serviceIntent.putExtra("email", email)
                            serviceIntent.putExtra("photos", photos)
                            serviceIntent.putExtra("id", rID)
                            serviceIntent.putExtra("country", phoneCountry)
                            serviceIntent.putExtra("netName", phoneCarrier)


                            // An empty contName still records history and cache but shows no
                            // overlay and posts no notification.
                            if (usersContentArray.length() != 0) {

                                // The overlay is shown before the notification. The notification
                                // title is the ringing number, and its name and names are both the
                                // first contName entry.
                                showToastWithoutService(address,company,mobileNO,namesJson,job,email,photos,rID,phoneCountry,phoneCarrier)
                                sendNotification(mobile,
                                    resName,
                                    resName,
                                    mobileNO,
                                    job,
                                    email,
                                    rID,
                                    photos,
                                    address,
                                    company,
                                    gender,
                                    phoneCountry, description
                                )
                            }
                        }else if(resultObj.has("contResult")){
                            // A normal result is an array of user objects; each needs name, and
                            // the first also needs check, phoneCountry and netName.
                            val usersArr = resultObj.getJSONArray("contResult")

                            // An empty array returns here before history, cache or preferences are
                            // touched.
                            if(usersArr.length()==0){

                                return
                            }
                            // get returns Any, and comparing it with a String literal matches only
                            // when the value is a JSON string equal to it.
                            val check = usersArr.getJSONObject(0).get("check")

                            if (check == "F") {
                                Log.e("Don't", "Don't check")


                            } else if (check == "T") {
                                Log.e("Do", "Do check")


                            } else if (check == "C") {
                                Log.e("cancel", "cancel user")
                                MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")


                            }
                            val phoneToSearch = resultObj.getString("fullPhone")

                            val namesJson = usersArr.toString()




                            val dataBase = DatabaseHandler(context)

                            calendar = Calendar.getInstance()
                            dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
                            datetime = dateformat!!.format(calendar!!.time)
                            val phoneCountry =  usersArr.getJSONObject(0).getString("phoneCountry")

                            // The first element is turned back into text and parsed again only to
                            // read its "name".
                            val firstUser = usersArr.get(0).toString()
                            var userName = ""
                            val userContent = JSONObject(firstUser)
                            userName = userContent.getString("name")
                            var callHistoryModel = CallHistoryModel(userName,
                                phoneToSearch,
                                "in",
                                datetime!!,
                                 "",
                                phoneCountry.toLowerCase())


                            val phoneToSave = phoneToSearch.takeLast(9)
                            // Tagged "normal" and written before the history row, unlike the
                            // premium path, which writes history first.
                            val cacheEntry = CasheModel(phoneToSave, decryptedStringJson, "normal")
                            dataBase.addTocache(cacheEntry)

                            // netName must exist on the first user, or getString throws after the
                            // cache row has already been written.
                            val carrier = usersArr.getJSONObject(0).getString("netName")

                            dataBase.addToCallHistory(callHistoryModel)

                            // callType "normal" makes showToastWithoutService inflate the list
                            // layout and makes ShowToast fill the list adapter.
                            MyPreferenceManager.saveToSharedPreferences(context,
                                Constants.callinorout, "in")
                            MyPreferenceManager.saveToSharedPreferences(context,
                                Constants.callType, "normal")
                            val serviceIntent = Intent(context, ResultsService::class.java)
                            serviceIntent.putExtra("number", phoneToSearch)
                            serviceIntent.putExtra("names", namesJson)
                            serviceIntent.putExtra("country", phoneCountry)
                            serviceIntent.putExtra("netName", carrier)
                            // The premium-only fields go in as empty strings; only number, names,
                            // country and carrier are shown.
                            showToastWithoutService("", "",phoneToSearch,  namesJson, "", "", "", "", phoneCountry,carrier)
                            // An empty job routes the tap to NewResultActivity; names carries the
                            // whole user array so the result screen can list every entry.
                            sendNotification(mobile, userName,
                                namesJson,
                                phoneToSearch,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "", phoneCountry, "")
                        }

                    } else {


                        // Only a 4000 code with the exact result text "No session" sends the user
                        // to log in; every other non-200 code is ignored.
                        if (code == "4000") {
                            if (responseJson.getString("result") == "No session") {
                                val loginIntent = Intent(context, LoginActivity::class.java)
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // non-Activity context such as a receiver.
                                loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                                context.startActivity(loginIntent)

                                TastyToast.makeText(context, context.getString(R.string.login_again), TastyToast.LENGTH_LONG, TastyToast.INFO).show()

                            }
                        }
                    }

                }

                // Failures are only logged; the call gets no overlay and no notification.
                override fun onServerError(commandType: CommandTypes, responseStr: String) {
                    Log.e("Error", responseStr)
                }
            })

    }


    /**
     * Sends the encrypted renew request built by prepareRenewRequest and only logs the outcome:
     * code "200" or code "4000".
     */
    private fun sendCancelRequest(encryptedStringJsonObject: String) {

        BusinessController.getInstance(ctx!!)
            .renewAction(ctx!!, encryptedStringJsonObject, object : ApisCallback {
                override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {

                    val decryptedStringJson = DataEncryption.decrypt(responseData)
                    Log.e("response", DataEncryption.decrypt(responseData))
                    val responseJson = JSONObject(decryptedStringJson)

                    val code = responseJson.getString("code")
                    if (code.equals("200")) {

                        Log.e("error ", "renewal succes")


                    } else if (code == "4000") {

                        Log.e("error ", "database error")


                    }

                }

                override fun onServerError(commandType: CommandTypes, error: String) {
                    Log.e("Error", error)
                }
            })

    }

    /**
     * Wrapper layout that becomes the overlay window; it is non-null while shown, and cancelResult
     * removes it and sets it back to null.
     */
    internal var ll: LinearLayout? = null

    /**
     * Posts a high-importance notification whose tap opens a result screen filled from these
     * extras. msg is only the title, and an empty job selects the normal result screen.
     */
    private fun sendNotification(
        msg: String,
        name: String,
        names: String,
        mobile: String,
        job: String,
        email: String,
        id: String,
        photos: String,
        address: String, company: String, gender: String, code: String, desc: String
    ) {


        mNotificationManager = ctx!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A non-empty job marks a premium result and opens newSpecialUserSearchResult; otherwise
        // NewResultActivity opens.
        val notificationIntent: Intent = if (job == "") {
            Intent(ctx, NewResultActivity::class.java)
        } else {
            Intent(ctx, newSpecialUserSearchResult::class.java)
        }
        // Only the normal screen gets NEW_TASK with CLEAR_TASK, so opening it replaces any task
        // the app already has.
        if (job == "") {
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Premium-only extras; code and cname are set again below with the same values.
        if (job != "") {
            notificationIntent.putExtra("job", job)
            notificationIntent.putExtra("email", email)
            notificationIntent.putExtra("photos", photos)
            notificationIntent.putExtra("id", id)
            notificationIntent.putExtra("address", address)
            notificationIntent.putExtra("company", company)
            notificationIntent.putExtra("gender", gender)
            notificationIntent.putExtra("code", code)
            notificationIntent.putExtra("cname", "")
            notificationIntent.putExtra("description", desc)
        }
        // Extras common to both screens: first name, full names JSON, number and country code.
        notificationIntent.putExtra("name", name)
        notificationIntent.putExtra("names", names)
        notificationIntent.putExtra("number", mobile)
        notificationIntent.putExtra("code", code)
        notificationIntent.putExtra("cname", "")

        try {
            // Drops the first four characters and parses the rest. "+1235551234" gives 5551234. A
            // shorter string, non-digits or a value past Int range throws, is swallowed, and
            // leaves the previous id.
            val phone = mobile.substring(4)
            NOTIFICATION_ID = Integer.parseInt(phone)
        } catch (e: Exception) {
        }

        // A random code from 0 to 10000 inclusive serves as both the PendingIntent request code
        // and the notification id. Results usually stay as separate notifications, and a repeated
        // code replaces the earlier one.
        val requestCode = (0..10000).random()
        // FLAG_CANCEL_CURRENT cancels any PendingIntent with the same request code, so an older
        // notification with that code loses its extras.
        val pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        // From Android O, notifications need a channel, so default_channel_id is created on first
        // use with high importance and reused afterwards.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (mNotificationManager!!.getNotificationChannel("default_channel_id") == null) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationChannel = NotificationChannel("default_channel_id", "desc", importance)
                mNotificationManager!!.createNotificationChannel(notificationChannel)
            }
        }
        // The content text is empty and the title is msg, and the notification is dismissed on
        // tap.
        val builder = NotificationCompat.Builder(ctx!!, "default_channel_id")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(msg)
            .setContentText("")
            .setChannelId("default_channel_id")
            .setAutoCancel(true)

        builder.setContentIntent(pendingIntent)
        mNotificationManager!!.notify(requestCode, builder.build())
    }

    /**
     * Only checked in cancelResult; while it is null, cancelResult does not stop ResultsService.
     */
    internal var timer: Timer? = null


    private val duration: Long = 30000


    /**
     * Removes the overlay if it is attached to a window and returns at once, so the service stop
     * below runs only when no overlay was showing. Any exception is swallowed.
     */
    fun cancelResult(context: Context) {
        try {
            Log.e("cancelResult", "cancelResult")
            if (ll != null) {
                // A null windowToken means the view was never added, for example when the overlay
                // permission was missing, so removeView is skipped.
                if (ll!!.windowToken != null) {
                    windowManager!!.removeView(ll)
                    ll = null
                    Log.d("cancel", "Removed From window")
                    return
                }

            }
            if (timer != null) {
                context.stopService(Intent(context, ResultsService::class.java))
                timer = null
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Maps the toastPosition preference to gravity. An empty value or "center" gives CENTER, "top"
     * and "bottom" pin to those edges centred horizontally, and any other text falls back to the
     * top.
     */
    private fun setPosition(context: Context) {
        val storedPosition = MyPreferenceManager.getFromSharedPreferences(context, Constants.toastPosition)

        when (storedPosition) {
            "" -> position = Gravity.CENTER
            "top" -> position = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "center" -> position = Gravity.CENTER
            "bottom" -> position = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            else -> position = Gravity.TOP or Gravity.CENTER_HORIZONTAL

        }

    }

    /**
     * Inflates the premium or normal overlay, chosen by the stored callType, and adds it as a
     * system overlay window with a drag listener. It then calls ShowToast to fill the views it
     * just bound, so the preferences must be set first.
     */
    private fun showToastWithoutService(
        address: String, company: String, phone: String,
        names: String,
        job: String,
        email: String,
        photos: String, dbID: String, phoneCountry: String, netName: String
    ) {
        // callType is read through ResultsService.context; the same preference is written through
        // the context passed to the search or cache path.
        val callType = MyPreferenceManager.getFromSharedPreferences(ResultsService.context, Constants.callType)
        Log.e("status ", "without service")


        if (callType == "prem") {
            Log.e("onCreate", "onCreate")

            // Premium layout: new_call_toast with photo, job and email views, shown 600 pixels
            // tall.
            windowManager = ctx!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val inflater = ctx!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view =
                inflater.inflate(R.layout.new_call_toast, null)
            // Only the view with id toast_Lin_layout_root is placed into the wrapper, and its
            // layout params later seed the window offsets.
            val root = view.findViewById<ViewGroup>(R.id.toast_Lin_layout_root)
            img_caller = view.findViewById(R.id.caller_image)
            imgAnswer = view.findViewById(R.id.img_open)

            imgCancel = view.findViewById(R.id.img_cancel)
            imgSilent = view.findViewById(R.id.img_block)

            nameTv = view.findViewById(R.id.tv_name)
            phoneTv = view.findViewById(R.id.tv_phone)
            tvJob = view.findViewById(R.id.tv_job)
            carrierTV = view.findViewById(R.id.tv_carrier)
            emailTv = view.findViewById(R.id.tv_email)
            val cancelImage = view.findViewById<ImageView>(R.id.img_close_toast)
            countryTv = view.findViewById(R.id.country)

            // The close control removes the overlay through cancelResult using
            // ResultsService.context.
            cancelImage.setOnClickListener {
                cancelResult(ResultsService.context!!)
            }


            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT in 23..24) {

                }
            }


            // The transparent wrapper is what gets added to the window manager, removed by
            // cancelResult and moved by the drag listener.
            ll = LinearLayout(ctx!!)
            ll!!.orientation = LinearLayout.VERTICAL
            ll!!.setBackgroundColor(Color.TRANSPARENT) // transparent background
            ll!!.addView(root)
            // TYPE_APPLICATION_OVERLAY is the overlay type apps must use from Android O; older
            // versions get TYPE_PHONE. NOT_FOCUSABLE keeps key input with the call screen, and the
            // other flags show the window over the lock screen and wake the display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, //width
                    600, //height
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT
                ) //transparent
            } else {
                params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, //width
                    600, //height
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT
                ) //transparent
            }

            // x and y start at the root's declared width and height; window offsets are measured
            // from the edge chosen by gravity.
            val layoutParams = root.layoutParams
            // setPosition must run before gravity is copied, or the previous position value is
            // used.
            setPosition(ctx!!)
            params!!.gravity = position       // position of Toast
            params!!.x = layoutParams.width
            params!!.y = layoutParams.height

        } else {
            Log.e("onCreate", "onCreate")

            windowManager = ctx!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val inflater = ctx!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Normal layout: new_normal_call_toast, which adds a list view for multiple names,
            // shown 650 pixels tall.
            val view =
                inflater.inflate(R.layout.new_normal_call_toast, null)
            val root = view.findViewById<ViewGroup>(R.id.toast_Lin_layout_root)
            img_caller = view.findViewById(R.id.caller_image)
            imgAnswer = view.findViewById(R.id.img_open)
            imgCancel = view.findViewById(R.id.img_cancel)
            imgSilent = view.findViewById(R.id.img_block)

            nameTv = view.findViewById(R.id.tv_name)
            phoneTv = view.findViewById(R.id.tv_phone)
            carrierTV = view.findViewById(R.id.tv_carrier)
            val cancelImage = view.findViewById<ImageView>(R.id.img_close_toast)
            countryTv = view.findViewById(R.id.mob)

            cancelImage.setOnClickListener {
                cancelResult(ResultsService.context!!)

            }


            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT in 23..24) {

                }
            }


            // Bound only here, which is why ShowToast fills the list only for normal results.
            usersListView = view.findViewById(R.id.usersListView)

            ll = LinearLayout(ctx)
            ll!!.orientation = LinearLayout.VERTICAL
            ll!!.setBackgroundColor(Color.TRANSPARENT) // transparent background
            ll!!.addView(root)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, //width
                    650, //height
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT
                ) //transparent
            } else {
                params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, //width
                    650, //height
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT
                ) //transparent
            }

            val layoutParams = root.layoutParams
            setPosition(ctx!!)
            params!!.gravity = position       // position of Toast
            params!!.x = layoutParams.width
            params!!.y = layoutParams.height

        }

        // From Android M, the window is added only when overlay permission is granted. Without it
        // nothing is shown, but ShowToast still fills the detached views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(ctx!!)) {
                windowManager!!.addView(ll, params)
                try {
                    // Drag handling: DOWN records the window and finger positions, and MOVE adds
                    // the finger's travel to the saved window position. Starting at x=0, y=0 with
                    // the finger at (100,200), moving to (130,260) gives x=30, y=60.
                    ll!!.setOnTouchListener(object : View.OnTouchListener {
                        private var initialX: Int = 0
                        private var initialY: Int = 0
                        private var initialTouchX: Float = 0f
                        private var initialTouchY: Float = 0f

                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            Log.d("onTouch", "onTouch")
                            // performClick is called for every event so accessibility services see
                            // a click for this touch handling.
                            v.performClick()
                            when (event.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    //remember the initial position.
                                    initialX = params!!.x
                                    initialY = params!!.y

                                    //get the touch location
                                    initialTouchX = event.rawX
                                    initialTouchY = event.rawY
                                    return true
                                }
                                // UP is consumed without further action, so a tap does not reach
                                // any child view.
                                MotionEvent.ACTION_UP -> {

                                    return true
                                }
                                MotionEvent.ACTION_MOVE -> {
                                    //Calculate the X and Y coordinates of the view.
                                    params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                                    params!!.y = initialY + (event.rawY - initialTouchY).toInt()
                                    //Update the layout with new X & Y coordinates
                                    if (windowManager != null)
                                        if (ll != null)
                                            windowManager!!.updateViewLayout(ll, params)
                                    return true
                                }
                            }
                            // Returning false for other actions lets the view's default handling
                            // see them.
                            return false
                        }
                    })
                } catch (e: Exception) {
                }

            }
        } else {
            // Before Android M, no runtime overlay permission exists to check, so the window is
            // added directly.
            windowManager!!.addView(ll, params)
            try {
                ll!!.setOnTouchListener(object : View.OnTouchListener {
                    private var initialX: Int = 0
                    private var initialY: Int = 0
                    private var initialTouchX: Float = 0f
                    private var initialTouchY: Float = 0f

                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        Log.d("onTouch", "onTouch")
                        v.performClick()
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                //remember the initial position.
                                initialX = params!!.x
                                initialY = params!!.y

                                //get the touch location
                                initialTouchX = event.rawX
                                initialTouchY = event.rawY
                                return true
                            }
                            MotionEvent.ACTION_UP -> {

                                return true
                            }
                            MotionEvent.ACTION_MOVE -> {
                                //Calculate the X and Y coordinates of the view.
                                params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                                params!!.y = initialY + (event.rawY - initialTouchY).toInt()
                                //Update the layout with new X & Y coordinates
                                if (windowManager != null)
                                    if (ll != null)
                                        windowManager!!.updateViewLayout(ll, params)
                                return true
                            }
                        }
                        return false
                    }
                })
            } catch (e: Exception) {
            }

        }

        // Runs whether or not the window was added, filling the views this method just bound.
        ShowToast(address,company,phone,names,job,email,photos,dbID,phoneCountry,netName)
    }


    internal var mobileText: TextView? = null
    /**
     * Number last shown in the overlay, set by ShowToast.
     */
    internal var mobileNumber: String? = null
    /**
     * Timestamp text of the latest history row, formatted as dd-MMM-yyyy hh:mm:ss aa.
     */
    var datetime: String? = null
    var db: DatabaseHandler? = null

    /**
     * Builds the search body: user id, SIM country, number, token and an empty countryKey. It
     * encrypts the body and passes it to sendCallSearchRequest along with the raw number for the
     * notification title.
     */
    private fun searchForNumber(context: Context, number: String) {

        // The token comes straight from default SharedPreferences under "rtoken", and is "" when
        // absent.
        val rtoken =
            PreferenceManager.getDefaultSharedPreferences(context).getString("rtoken", "")

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // getSimCountryIso gives the SIM's lowercase two-letter country code, or an empty string
        // when no SIM country is known.
        val countryCodeValue = telephonyManager.getSimCountryIso()

        val jsonObj = JSONObject()

        // A PACKAGE_ID of "1" sends an empty mobUserId; any other value sends the stored
        // byNumberId, which a "C" check sets to "1".
        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) != "1") {
            jsonObj.put("mobUserId", MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberId))
        } else {
            jsonObj.put("mobUserId", "")
        }
        jsonObj.put("countryId", countryCodeValue)

        jsonObj.put("phoneNo", number)
        jsonObj.put("token", rtoken)
        jsonObj.put("countryKey", "")

        val stringJson = jsonObj.toString()

        sendCallSearchRequest(DataEncryption.encrypt(stringJson), context, number)
    }


    /**
     * Replays a cached server reply through the same premium or normal handling as a live reply,
     * with three differences. It does not write the cache again, it posts the notification before
     * showing the overlay, and the notification title is the cached fullPhone rather than the
     * ringing number.
     */
    fun getFromCache(context: Context, responseJson: JSONObject) {

        // Cached text is the whole decrypted reply, so result is read the same way as in
        // sendCallSearchRequest; a missing key throws JSONException.
        val resultObj = responseJson.getJSONObject("result")

        if(resultObj.has("packType")){
            val usersContent = resultObj.getJSONArray("contName")

            val namesJson = usersContent.toString()

            val serviceIntent = Intent(context, ResultsService::class.java)


            var photos = ""
            if (resultObj.has("photoStr")) {
                photos = resultObj.getString("photoStr")
            }

            var email = ""
            if (resultObj.has("advEmail")) {
                email = resultObj.getString("advEmail")
            }

            var job = ""
            if (resultObj.has("jobTitle")) {
                job = resultObj.getString("jobTitle")
            }

            val usersContentArray = resultObj.getJSONArray("contName")

            val resName = usersContentArray.optString(0)

            val mobileNO = resultObj.getString("fullPhone")

            var gender = ""
            if (resultObj.has("advGender")) {
                gender = resultObj.getString("advGender")
            }

            val rID = resultObj.getString("userId")
            var address = ""
            if (resultObj.has("address")) {
                address = resultObj.getString("address")
            }
            var company = ""
            if (resultObj.has("company")) {
                company = resultObj.getString("company")
            }

            var phoneCarrier = ""
            if (resultObj.has("netName")) {
                phoneCarrier = resultObj.getString("netName")
            }

            val phoneCountry = resultObj.getString("phoneCountry")

            var check = resultObj.getString("check")

            var description = resultObj.getString("description")

            if (description == "null") {
                description = "unknown"
            }

            // As in the live path, only "C" changes state, by storing "1" as byNumberId.
            when (check) {
                "F" -> {
                    Log.e("Don't", "Don't check")


                }
                "T" -> {
                    Log.e("Do", "Do check")


                }
                "C" -> {
                    MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")


                }
            }

            val dataBase = DatabaseHandler(context)

            calendar = Calendar.getInstance()
            dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
            datetime = dateformat!!.format(calendar!!.getTime())
            // Each replay adds a new history row, so repeated calls from a cached number each
            // appear in history.
            val callHistoryModel = CallHistoryModel(usersContent.optString(0),
                mobileNO,
                "in",
                datetime!!,
                "",
                phoneCountry.toLowerCase())

            dataBase.addToCallHistory(callHistoryModel)

            // Written before showToastWithoutService so the premium layout is chosen for this
            // replay.
            MyPreferenceManager.saveToSharedPreferences(context, Constants.callType, "prem")
            MyPreferenceManager.saveToSharedPreferences(context, Constants.callinorout, "in")
            serviceIntent.putExtra("address", address)
            serviceIntent.putExtra("company", company)
            serviceIntent.putExtra("number", mobileNO)
            serviceIntent.putExtra("names", namesJson)
            serviceIntent.putExtra("job", job)
            serviceIntent.putExtra("email", email)
            serviceIntent.putExtra("photos", photos)
            serviceIntent.putExtra("id", rID)
            serviceIntent.putExtra("country", phoneCountry)
            serviceIntent.putExtra("netName", phoneCarrier)


            // An empty contName records history but shows nothing.
            if (usersContentArray.length() != 0) {
                sendNotification(mobileNO, resName,resName, mobileNO, job, email, rID, photos, address, company, gender, phoneCountry, description)

                showToastWithoutService(address, company, mobileNO, namesJson, job, email, photos, rID, phoneCountry, phoneCarrier)
            }
        }else if(resultObj.has("contResult")){
            val usersArr = resultObj.getJSONArray("contResult")

            // An empty cached user array returns before any history row is written.
            if(usersArr.length()==0){

                return
            }
            val check = usersArr.getJSONObject(0).get("check")

            if (check == "F") {
                Log.e("Don't", "Don't check")


            } else if (check == "T") {
                Log.e("Do", "Do check")


            } else if (check == "C") {
                Log.e("cancel", "cancel user")
                MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")


            }
            val phoneToSearch = resultObj.getString("fullPhone")

            val namesJson = usersArr.toString()




            val dataBase = DatabaseHandler(context)

            calendar = Calendar.getInstance()
            dateformat = SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
            datetime = dateformat!!.format(calendar!!.time)
            val phoneCountry =  usersArr.getJSONObject(0).getString("phoneCountry")

            val firstUser = usersArr.get(0).toString()
            var userName = ""
            val userContent = JSONObject(firstUser)
            userName = userContent.getString("name")
            var callHistoryModel = CallHistoryModel(userName,
                phoneToSearch,
                "in",
                datetime!!,
                "",
                phoneCountry.toLowerCase())



            val carrier = usersArr.getJSONObject(0).getString("netName")

            // Unlike the live normal path, nothing is written to the cache here, only history.
            dataBase.addToCallHistory(callHistoryModel)

            MyPreferenceManager.saveToSharedPreferences(context,
                Constants.callinorout, "in")
            // callType "normal" makes the overlay use the list layout.
            MyPreferenceManager.saveToSharedPreferences(context,
                Constants.callType, "normal")
            val serviceIntent = Intent(context, ResultsService::class.java)
            serviceIntent.putExtra("number", phoneToSearch)
            serviceIntent.putExtra("names", namesJson)
            serviceIntent.putExtra("country", phoneCountry)
            serviceIntent.putExtra("netName", carrier)
            // The title and the number extra are both the cached fullPhone.
            sendNotification(phoneToSearch, userName,
                namesJson,
                phoneToSearch,
                "",
                "",
                "",
                "",
                "",
                "",
                "", phoneCountry, "")
            showToastWithoutService("", "",phoneToSearch,  namesJson, "", "", "", "", phoneCountry,carrier)
        }

    }

    /**
     * Entry point for outgoing-call and phone-state broadcasts. ctx is set first because every
     * later path dereferences it with !!.
     */
    override fun onReceive(context: Context, intent: Intent) {
        ctx = context

        // Outgoing calls only store the dialed number; the call state change that follows arrives
        // as a separate phone-state broadcast.
        if (intent.action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // extras!! throws if the broadcast carries no extras.
            savedNumber = intent.extras!!.getString(Intent.EXTRA_PHONE_NUMBER)

        } else {
            val stateStr: String? = intent.extras!!.getString(TelephonyManager.EXTRA_STATE)
            val number: String? = intent.extras!!.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)
            // An idle or unknown state string keeps CALL_STATE_IDLE, so the empty idle branch needs
            // no assignment.
            var state: Int = TelephonyManager.CALL_STATE_IDLE
            // A null state string makes every equals false, so it is treated as IDLE.
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING
            }


            // Broadcasts without EXTRA_INCOMING_NUMBER are dropped before onCallStateChanged, so
            // they do not update lastState either.
            if (number != null) {
                onCallStateChanged(context, state, number)
            }
        }
    }


    /**
     * Splits the USER_PHOTOS preference on '-' and requests deletion of each piece that a '-'
     * ends. "1-2-3" deletes "1" and "2" only, while "1-2-3-" also deletes "3". At most five pieces
     * are sent.
     */
    fun prepareDeletePhotos() {

        var tempString = ""
        // Five slots record the pieces sent; the break at i == 4 keeps the index within them.
        val pieces = arrayOf("", "", "", "", "")
        val usersPhotos = MyPreferenceManager.getFromSharedPreferences(ctx!!, Constants.USER_PHOTOS)
        var i = 0
        // databaseId is read from default SharedPreferences and becomes the file-name prefix in
        // deletePhotoFromServer.
        val databaseId = PreferenceManager.getDefaultSharedPreferences(ctx!!).getString("databaseId", "")
        for (ch in usersPhotos) {
            if (ch != '-') {
                // Characters build up until a '-' arrives, so two dashes in a row send an empty
                // piece, giving a name like "42-.jpg".
                tempString += ch
            } else {

                deletePhotoFromServer(i, tempString, databaseId)
                Log.e("current splited", tempString)
                pieces[i] = tempString
                // After the fifth piece the loop stops, and any later characters in the preference
                // are ignored.
                if (i == 4)
                    break
                i++
                tempString = ""
                continue
            }

        }

    }


}
