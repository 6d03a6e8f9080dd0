/*
 * Shows a floating caller card over other apps during a phone call and fills it from intent
 * extras: number, names, carrier and country, plus job, email and photo in the detailed mode.
 * onCreate builds the card once. It picks a layout from the stored call-popup type, wires the
 * answer, cancel, block and close buttons, sizes and places the window, adds it to the
 * WindowManager and makes it draggable. Each onStartCommand then writes into the views that
 * onCreate bound. cancelResult removes the card and stops this service and HttpService, while
 * answerCall and endCall act on the live call. The companion holds the context, timer and parsed
 * name list shared across instances.
 */
package net.dalrolix.world.numberbook.activities.ui.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.android.internal.telephony.ITelephony
import com.squareup.picasso.Picasso

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import net.dalrolix.world.numberbook.activities.ui.adapters.IncommingCallResultAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.AppPreferencesPropertyKey
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.cydelia.dalilk.R

import org.json.JSONArray

/**
 * A started, unbound service: onBind returns null, so callers reach it only through start() or an
 * intent, and all its state lives in the fields below and the companion.
 */
class ResultsService : Service() {

    /**
     * Set in onCreate and used to add the card, move it while dragging and remove it in
     * cancelResult.
     */
    internal var windowManager: WindowManager? = null
    /**
     * Built in onCreate for the chosen layout; the drag listener changes its x and y in place and
     * reapplies it.
     */
    internal var params: WindowManager.LayoutParams? = null
    /**
     * Transparent wrapper that holds the inflated root. This is the view that is added, dragged
     * and removed, and cancelResult sets it back to null.
     */
    internal var ll: LinearLayout? = null
    /**
     * Bound only by the non-"prem" layout, so it stays null for the premium card and the adapter
     * step in onStartCommand is skipped.
     */
    internal var usersListView: ListView? = null

    internal var mobileText: TextView? = null
    internal var mobileNumber: String? = null
    var nameTv: TextView? = null
    var phoneTv: TextView? = null
    var emailTv: TextView? = null
    var tvJob: TextView? = null
    var carrierTV: TextView? = null
    var countryTv: TextView? = null
    var imgAnswer: TextView? = null
    var imgSilent: TextView? = null
    var imgCancel: TextView? = null

    var photoNames: String? = null
    var db: DatabaseHandler? = null
    var commingIntent: Intent? = null
    /**
     * 30 000 ms, the delay start() gives its one-shot timer task.
     */
    private val duration = (30 * 1000).toLong()// 30 sec

    var img_caller: ImageView? = null
    var id: String? = null

    /**
     * Gravity flags written by setPosition and copied into params.gravity before the card is
     * added.
     */
    internal var position: Int = 0
    var statusBarNotifications: ArrayList<StatusBarNotification>? = null

    /**
     * Starts the service as a foreground service on Android O and later and as a plain service
     * before that. It then makes ctx the shared context and schedules a one-shot task after
     * duration. The non-null timer it leaves is what lets cancelResult's else branch stop the
     * service.
     */
    fun start(ctx: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        context = ctx
        // TODO: check service destroy or not
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
            }
        }, this.duration)
    }

    /**
     * The presence of a "job" extra selects the detailed mode, where "names" is a JSON array of
     * plain strings. Without it, "names" is an array of objects with a "name" field. Extras must
     * exist, and "names" must parse as a JSON array, or this throws. A literal "null" string in
     * any field is shown as empty text. A sticky restart brings no intent: the service then stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returning START_NOT_STICKY here keeps the system from restarting the service again after
        // this empty delivery.
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        var shownName: String = ""
        // A new handler on every start; the block buttons' addContact uses whichever one was set
        // last.
        db = DatabaseHandler(this)

        // Both fonts come from the app's assets, and createFromAsset throws when the file is
        // missing.
        val font = Typeface.createFromAsset(assets,
                "font.ttf")
        val fontBold = Typeface.createFromAsset(assets,
                "fontbold.ttf")

        // Detailed mode fills job, email, carrier and country, all of which exist only in the
        // "prem" layout.
        if (intent.extras!!.containsKey("job")) {
            if (null != tvJob)
                tvJob!!.text = if (intent.extras!!.getString("job") == "null") "" else intent.extras!!.getString("job")
            emailTv!!.text = if (intent.extras!!.getString("email") == "null") "" else emailTv!!.text.toString() + " " + intent.extras!!.getString("email")
            carrierTV!!.text = if (intent.extras!!.getString("netName") != "null") intent.extras!!.getString("netName") else ""
            countryTv!!.text = if (intent.extras!!.getString("country") != "null") intent.extras!!.getString("country") else ""
            emailTv!!.typeface = font
            phoneTv!!.typeface = font
            nameTv!!.typeface = fontBold
            countryTv!!.typeface = font
            tvJob!!.typeface = font

            // When the stored call direction is "out", all three action buttons are hidden and
            // answer is also disabled. Otherwise only answer is hidden, which leaves silence and
            // cancel.
            if (MyPreferenceManager.getFromSharedPreferences(context, Constants.callinorout) == "out") {
                imgAnswer!!.isEnabled = false
                imgAnswer!!.visibility = View.INVISIBLE
                imgSilent!!.visibility = View.INVISIBLE
                imgCancel!!.visibility = View.INVISIBLE
            } else {
                imgAnswer!!.visibility = View.INVISIBLE

            }
            photoNames = intent.extras!!.getString("photos")
            id = intent.extras!!.getString("id");
            // Builds the photo URL from the id and only the first character of "photos": id "42"
            // with photos "3a" gives imageRetrieveURL + "42-3.jpg".
            Picasso.with(context)
                    .load(APIConstants.imageRetrieveURL + id.toString() + "-" + photoNames!!.take(1) + ".jpg")
                    .into(img_caller)

        }

        // The number and names are read for both modes here. namesJson is also what the later
        // emptiness check tests.
        mobileNumber = intent.getStringExtra("number")
        usersStr = intent.getStringExtra("names")
        val namesJson = JSONArray(usersStr)
        usersList = ArrayList()
        if (intent.extras!!.containsKey("job")) {
            // Job mode adds every element as a plain string, and shownName ends as the last one:
            // ["Ann","Bob"] lists both and shows "Bob".
            for (i in 0 until namesJson.length()) {
                usersList.add(namesJson.get(i).toString())
                shownName = namesJson.get(i).toString()
            }
        } else {
            // Normal mode sets only country and carrier, because its layout binds no job or email
            // views.
            countryTv!!.text = if (intent.extras!!.getString("country") != "null") intent.extras!!.getString("country") else ""
            carrierTV!!.text = if (intent.extras!!.getString("netName") != "null") intent.extras!!.getString("netName") else ""

            phoneTv!!.typeface = font
            nameTv!!.typeface = fontBold
            countryTv!!.typeface = font

            // The same extras are read again and parsed into a second array. usersList is replaced
            // with an empty list before this branch fills it.
            mobileNumber = intent.getStringExtra("number")
            usersStr = intent.getStringExtra("names")
            val namesArray = JSONArray(usersStr)
            usersList = ArrayList()
            if (MyPreferenceManager.getFromSharedPreferences(context, Constants.callinorout) == "out") {
                imgAnswer!!.isEnabled = false
                imgAnswer!!.visibility = View.INVISIBLE
                imgSilent!!.visibility = View.INVISIBLE
                imgCancel!!.visibility = View.INVISIBLE
            }
            // Each element must be an object with a "name" string, or getJSONObject or getString
            // throws. Only index 0 becomes shownName: [{"name":"Ann"},{"name":"Bob"}] shows "Ann".
            for (i in 0 until namesArray.length()) {
                val jsonObject = namesArray.getJSONObject(i)
                usersList.add(jsonObject.getString("name"))
                if (i == 0)
                    shownName = jsonObject.getString("name")
            }
        }


        // A missing or empty number fills nothing and dismisses the card instead.
        if (mobileNumber == null || TextUtils.isEmpty(mobileNumber)) {
            cancelResult(context)
        } else {
            // The two-character "+ " prefix is what the block buttons strip with substring(2):
            // "12345" is shown as "+ 12345" and stored as "12345".
            phoneTv!!.text = "+ $mobileNumber"
            // The name and list are written only when the names array has at least one entry; an
            // empty array leaves the layout's own text.
            if (namesJson.length() != 0) {
                if (null != nameTv)
                    nameTv!!.text = shownName
                // The list adapter is set only for the "normal" call type, whose layout is the
                // only one that binds usersListView.
                if (MyPreferenceManager.getFromSharedPreferences(context, Constants.callType) == "normal") {
                    if (null != usersListView) {
                        if (null != usersList) {
                            usersListView!!.adapter = IncommingCallResultAdapter(
                                    this,
                                    R.layout.list_item_incoming_call_results,
                                    usersList)
                        }
                    }
                }
            }
        }

        // Service's default result asks the system to restart the service after it is killed. Such
        // a restart delivers a null intent, which the first line of this method handles.
        return super.onStartCommand(intent, flags, startId)
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Builds and shows the card before any extras arrive. The layout and window height depend on
     * the stored call type, and the card is shown only if overlays are allowed.
     */
    override fun onCreate() {
        super.onCreate()
        val animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)

        // A service started with startForegroundService must call startForeground soon after, so O
        // and later get a channel and a blank notification with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "my_app"
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "MyApp", NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)

            val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setContentTitle("")
                    .setContentText("").build()

            startForeground(1, notificationBuilder)
        }
        // Read through the shared context. "prem" selects the detailed card, and any other value,
        // including an empty one, selects the list card.
        val callPopupType = MyPreferenceManager.getFromSharedPreferences(context, Constants.callType)

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // The premium card uses new_call_toast, has job, email and photo views, and is 450 px tall
        // on every API level.
        if (callPopupType == "prem") {
            Log.e("onCreate", "onCreate")

            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.new_call_toast, null)
            val root = view.findViewById<ViewGroup>(R.id.toast_Lin_layout_root)

            img_caller = view.findViewById(R.id.caller_image)
            imgAnswer = view.findViewById(R.id.img_open)
            // Answer fades in and hands off to answerCall, which picks its method by API level.
            imgAnswer!!.setOnClickListener {
                imgAnswer!!.startAnimation(animationFadeIn)
                answerCall()
            }
            imgCancel = view.findViewById(R.id.img_cancel)
            // Cancel removes the card first and then ends the call.
            imgCancel!!.setOnClickListener {
                imgCancel!!.startAnimation(animationFadeIn)
                cancelResult(context)
                endCall(context)
            }
            imgSilent = view.findViewById(R.id.img_block)
            // Block ends the call and saves the shown name and the number, without its "+ "
            // prefix, through addContact, then shows the blocked message.
            imgSilent!!.setOnClickListener {
                imgSilent!!.startAnimation(animationFadeIn)
                endCall(context)
                db!!.addContact(UserModel(nameTv!!.text.toString(), phoneTv!!.text.toString().substring(2, phoneTv!!.text.toString().length), "", "", ""))
                Toast.makeText(context, context.getString(R.string.blocked), Toast.LENGTH_LONG).show()

            }
            nameTv = view.findViewById(R.id.tv_name_result)
            phoneTv = view.findViewById(R.id.tv_phone)
            tvJob = view.findViewById(R.id.tv_company_and_job_result)
            carrierTV = view.findViewById(R.id.tv_carrier)

            emailTv = view.findViewById(R.id.tv_email)
            val toastClose = view.findViewById<ImageView>(R.id.img_close_toast)
            countryTv = view.findViewById(R.id.country)
            toastClose.setOnClickListener {
                cancelResult(context)
            }
            // Wrapping root in a fresh vertical layout gives the window manager one view to add,
            // move and remove.
            ll = LinearLayout(this)
            ll!!.orientation = LinearLayout.VERTICAL
            ll!!.setBackgroundColor(Color.TRANSPARENT)
            ll!!.addView(root)

            // Width wraps the content and height is fixed in pixels. The flags keep the card from
            // taking key focus, turn the screen on and show it over the lock screen. The
            // P-and-later and O branches build the same params.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        450,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    params = WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            450,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.TRANSLUCENT)
                } else {
                    // Before O the card uses TYPE_PHONE, because TYPE_APPLICATION_OVERLAY exists
                    // only from O.
                    params = WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            450,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.TRANSLUCENT)
                }
            }
            // The starting x and y offsets come from root's layout width and height and are
            // measured from the gravity set just before.
            val mLayoutParams = root.layoutParams
            // change location of the window

            setPosition(getApplicationContext())
            params!!.gravity = position
            params!!.x = mLayoutParams.width
            params!!.y = mLayoutParams.height
        } else {
            // The list card uses new_normal_call_toast with a users list. It is 650 px tall from O
            // and 625 px before.
            Log.e("onCreate", "onCreate")
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.new_normal_call_toast, null)
            val root = view.findViewById<ViewGroup>(R.id.toast_Lin_layout_root)

            img_caller = view.findViewById(R.id.caller_image)
            imgAnswer = view.findViewById(R.id.img_open)
            imgAnswer!!.setOnClickListener {
                imgAnswer!!.startAnimation(animationFadeIn)
                answerCall()
            }
            imgCancel = view.findViewById(R.id.img_cancel)
            imgCancel!!.setOnClickListener {
                imgCancel!!.startAnimation(animationFadeIn)
                cancelResult(context)
                endCall(context)
            }
            imgSilent = view.findViewById(R.id.img_block)
            imgSilent!!.setOnClickListener {
                imgSilent!!.startAnimation(animationFadeIn)
                endCall(context)
                db!!.addContact(UserModel(nameTv!!.text.toString(), phoneTv!!.text.toString().substring(2, phoneTv!!.text.toString().length), "", "", ""))
                Toast.makeText(context, context.getString(R.string.blocked), Toast.LENGTH_LONG).show()

            }
            nameTv = view.findViewById(R.id.tv_name_result)
            phoneTv = view.findViewById(R.id.tv_phone)
            carrierTV = view.findViewById(R.id.tv_carrier)
            val toastClose = view.findViewById<ImageView>(R.id.img_close_toast)
            countryTv = view.findViewById(R.id.country)
            toastClose.setOnClickListener {
                cancelResult(context)
            }
            // The list view that onStartCommand fills with IncommingCallResultAdapter when the
            // call type is "normal".
            usersListView = view.findViewById(R.id.usersListView)

            ll = LinearLayout(this)
            ll!!.orientation = LinearLayout.VERTICAL
            ll!!.setBackgroundColor(Color.TRANSPARENT)
            ll!!.addView(root)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        650,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    params = WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            650,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.TRANSLUCENT)
                } else {
                    params = WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            625,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.TRANSLUCENT)
                }
            }
            val mLayoutParams = root.layoutParams
            // change location of the window

            setPosition(getApplicationContext())
            params!!.gravity = position
            params!!.x = mLayoutParams.width
            params!!.y = mLayoutParams.height

        }
        // From M, the card is added only when overlay permission is granted. Without it ll never
        // gets a window token, so cancelResult falls to its timer branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we already  display over other apps
            if (Settings.canDrawOverlays(this)) {
                // add the view to the window
                windowManager!!.addView(ll, params)

                // Any exception while attaching the drag listener is swallowed, and the card stays
                // shown but cannot be dragged.
                try {
                    // set on touch listener
                    ll!!.setOnTouchListener(object : View.OnTouchListener {
                        private var initialX: Int = 0
                        private var initialY: Int = 0
                        private var initialTouchX: Float = 0f
                        private var initialTouchY: Float = 0f
                        // Dragging moves the window by the raw finger offset since ACTION_DOWN.
                        // With params at (0,0) and a down at raw (100,200), a move to (130,180)
                        // sets params to (30,-20).
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            Log.d("onTouch", "onTouch")
                            v.performClick()
                            return when (event.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    //remember initial position
                                    initialX = params!!.x
                                    initialY = params!!.y

                                    //get touch event
                                    initialTouchX = event.rawX
                                    initialTouchY = event.rawY
                                    true
                                }
                                // Lifting the finger is consumed without moving the window; other
                                // actions return false.
                                MotionEvent.ACTION_UP -> true
                                MotionEvent.ACTION_MOVE -> {
                                    // calculate the X and Y

                                    params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                                    params!!.y = initialY + (event.rawY - initialTouchY).toInt()

                                    //update layout with new position
                                    if (windowManager != null && ll != null)
                                        // The move is applied only while the window manager and
                                        // the wrapper exist. After cancelResult sets ll to null, a
                                        // late move event does nothing.
                                        windowManager!!.updateViewLayout(ll, params)
                                    true
                                }
                                else -> false
                            }

                        }
                    })
                } catch (e: Exception) {

                }

            }
        } else {
            // add the view to the window
            windowManager!!.addView(ll, params)

            try {
                // set on touch listener
                ll!!.setOnTouchListener(object : View.OnTouchListener {
                    private var initialX: Int = 0
                    private var initialY: Int = 0
                    private var initialTouchX: Float = 0f
                    private var initialTouchY: Float = 0f
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        Log.d("onTouch", "onTouch")
                        v.performClick()
                        return when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                //remember initial position
                                initialX = params!!.x
                                initialY = params!!.y

                                //get touch event
                                initialTouchX = event.rawX
                                initialTouchY = event.rawY
                                true
                            }
                            MotionEvent.ACTION_UP -> true
                            MotionEvent.ACTION_MOVE -> {
                                // calculate the X and Y

                                params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                                params!!.y = initialY + (event.rawY - initialTouchY).toInt()

                                //update layout with new position
                                if (windowManager != null && ll != null)
                                    windowManager!!.updateViewLayout(ll, params)
                                true
                            }
                            else -> false
                        }

                    }
                })
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Compares the current Calendar month, which counts from 0 for January, with the string stored
     * under "month". On any difference it saves the new value and clears the cached rows. A stored
     * "4" seen in June (5) saves "5" and calls deleteAllCash.
     */
    fun checkcashTime() {
        Log.e("checking month", "checking month")
        val calendar = Calendar.getInstance()
        val month = calendar.get(Calendar.MONTH)
        val storedMonth = MyPreferenceManager.getFromSharedPreferences(context, "month")
        if (storedMonth != month.toString()) {
            Log.e("month", "not equal")

            MyPreferenceManager.saveToSharedPreferences(context, "month", month.toString())
            db!!.deleteAllCash()
        }
    }

    /**
     * From N, this needs notification-listener access. Without it the settings screen opens; with
     * it the call notification's Answer action is tapped. A headset-hook key is then sent as an
     * ordered media-button broadcast and as a shell input command.
     */
    private fun answerCall() {
        val enabledListeners = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        val packageName = context.packageName

        // check to see if the enabled notification listeners contain our package
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A substring test on the secure setting's text. A null setting counts as not granted.
            if (enabledListeners == null || !enabledListeners.contains(packageName)) {
                // in this situation we know that the user has not granted the app the Notification access permission
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {//your service is enabled and running
                // in this situation we know that the user has granted the app the Notification access permission

                if (NLService.getAllNotifications() != null) {
                    val statusBarNotifications = NLService.getAllNotifications()
                    performNotificationOperation(statusBarNotifications)
                }
            }
            val telephonyService = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            try {
                val getITelephony = Class.forName(telephonyService.javaClass.name)
                        .getDeclaredMethod("getITelephony")
                getITelephony.isAccessible = true
                val iTelephony = (getITelephony.invoke(telephonyService)) as ITelephony
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Create and Fire Event
            val event = Intent(Intent.ACTION_MEDIA_BUTTON)
            event.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
            context.sendOrderedBroadcast(event, null)
            Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK))
        } else {
            // Before N there is no listener check. The shell key event is sent both before and
            // after the broadcast.
            Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK))

            val event = Intent(Intent.ACTION_MEDIA_BUTTON)
            event.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
            context.sendOrderedBroadcast(event, null)
            Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK))
        }

    }

    /**
     * Sends the first notification action whose title is "Answer", in any case, and break@outer
     * stops the whole scan. The scan also stops if that intent was cancelled. Errors on one
     * notification are logged and the scan goes on, and NLService's list is refreshed afterwards
     * in every case.
     */
    private fun performNotificationOperation(statusBarNotifications: ArrayList<StatusBarNotification>) {
        if (statusBarNotifications.size > 0) {
            outer@ for (sbn in statusBarNotifications) {
                try {

                    // Actions are read only from KitKat on, and only on notifications that have
                    // them. The title must equal the literal "Answer".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && sbn.notification.actions != null) {
                        // check every elements in the Notification object of the call
                        for (act in sbn.notification.actions) {
                            if (act.title.toString().equals("Answer", ignoreCase = true)) {
                                try {
                                    // click the answer button of notification! This "should" do the job
                                    act.actionIntent.send()
                                    break@outer

                                } catch (ee: PendingIntent.CanceledException) {
                                    ee.printStackTrace()
                                    break@outer
                                }

                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        try {
            NLService.updateNotificationList()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Ends the call through the hidden ITelephony interface. Exceptions from the reflection and
     * from endCall itself are swallowed.
     */
    private fun endCall(context: Context) {
        val telephonyService = ResultsService.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            // Looks up getITelephony on the runtime class of the telephony manager, opens its
            // access, then invokes it and casts the result before calling endCall.
            val getITelephony = Class.forName(telephonyService.javaClass.name)
                    .getDeclaredMethod("getITelephony")
            getITelephony.isAccessible = true
            val iTelephony = getITelephony.invoke(telephonyService) as ITelephony
            iTelephony.endCall()
        } catch (e: Exception) {
        }

    }

    /**
     * Takes one of two paths. If the card is attached, it is removed and both this service and
     * HttpService are stopped. Otherwise, if start() left a timer, both services are stopped by
     * intent and the timer is cleared. With neither, nothing happens, and every exception is
     * swallowed.
     */
    fun cancelResult(context: Context) {
        try {
            Log.e("cancelResult", "cancelResult")
            // A non-null window token means the wrapper is still attached, so removeView will not
            // fail on a view that was never added.
            if (ll != null && ll!!.windowToken != null) {
                windowManager!!.removeView(ll)
                // Clearing the reference lets the second call that stopSelf triggers through
                // onDestroy skip removal and go to the timer branch.
                ll = null

                Log.d("cancel", "Removed From window")
                stopService(Intent(this, HttpService::class.java))
                stopSelf()
            } else {

                if (timer != null) {
                    context.stopService(Intent(context, ResultsService::class.java))
                    stopService(Intent(this, HttpService::class.java))
                    // With the timer cleared, later calls on an unattached card do nothing.
                    timer = null

                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Maps the stored position string to gravity. "top" and any unknown value give top-centre,
     * "bottom" gives bottom-centre, and both "center" and "" give centre. WrongConstant is
     * suppressed because the flags are combined ints.
     */
    @SuppressLint("WrongConstant")
    private fun setPosition(context: Context) {
        val storedPosition = MyPreferenceManager.getFromSharedPreferences(context, Constants.toastPosition)

        when (storedPosition) {
            "top" -> this.position = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "bottom" -> this.position = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            "center" -> this.position = Gravity.CENTER or Gravity.CENTER_HORIZONTAL
            "" -> this.position = Gravity.CENTER
            else -> this.position = Gravity.TOP or Gravity.CENTER_HORIZONTAL

        }
    }

    /**
     * Reads the stored result-position index as an int, with 0 when it has never been saved.
     */
    private fun getUserPrefPosition(appContext: Context): Int {
        val sp = appContext.getSharedPreferences(AppPreferencesPropertyKey.PROPERTY_APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
        return sp.getInt(AppPreferencesPropertyKey.PROPERTY_DISPLAYED_RESULT_NUM_POSITION, 0)
    }

    /**
     * Calls cancelResult so a card still attached is removed when the system destroys the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelResult(context)
    }

    /**
     * Shared by every instance of the service. context starts as the application context and is
     * replaced by start(), which also sets timer for the running service's cancelResult. usersList
     * throws if read before onStartCommand assigns it.
     */
    companion object {

        var name0: String? = null
        lateinit var usersList: ArrayList<String>
        /**
         * The raw names JSON from the last start, parsed again into usersList on every start.
         */
        var usersStr: String? = null
        var context: Context = App.context
        /**
         * Set by start() and cleared by cancelResult; cancelResult tests it only when the card is
         * not attached.
         */
        internal var timer: Timer? = null
    }


}
