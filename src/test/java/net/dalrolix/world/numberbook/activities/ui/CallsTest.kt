package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import com.android.internal.telephony.ITelephony
import com.cydelia.dollarprice.apis_connections.CommandTypes
import net.cydelia.dalilk.R
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.recievers.CallsReceiver
import net.dalrolix.world.numberbook.activities.ui.services.HttpService
import net.dalrolix.world.numberbook.activities.ui.services.NLService
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * The custom runner is needed so that endCall() exists on the ITelephony the app calls.
 */
@RunWith(CallsTest.Runner::class)
class CallsTest {

    /**
     * Robolectric, but the sandbox takes ITelephony from the app's classes (the stand-in in stubs/, with the
     * endCall() of a phone's copy) instead of from android-all 15, whose copy has no endCall().
     */
    class Runner(test: Class<*>) : RobolectricTestRunner(test) {
        /**
         * Starts from the default configuration, so all other classes are instrumented exactly as
         * Robolectric normally does.
         */
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.android.internal.telephony.ITelephony").build()
    }

    /** The phone's telephony service, as TelephonyManager.getITelephony hands it out: notes what it is asked. */
    class Line : ITelephony {
        /**
         * Holds the calls in order. Tests compare the whole list, so both order and count matter;
         * a blocked call must give exactly [silenceRinger, endCall].
         */
        val asked = ArrayList<String>()
        /**
         * ArrayList.add always returns true, so endCall always reports success.
         */
        override fun endCall(): Boolean = asked.add("endCall")
        fun silenceRinger() { asked.add("silenceRinger") }
    }

    /**
     * JUnit makes a new test instance per method, so asked starts empty in every test.
     */
    private val line = Line()
    /**
     * Signed up without the "+", so the app is expected to store and show it as 966501234567 and
     * "+ 966501234567".
     */
    private val callerNumber = "+966501234567"
    private val callerName = "Omar Haddad"

    /**
     * Order matters here. The static contexts and ITelephony are set first, then the overlay and
     * phone permissions are granted, then the caller is signed up. Next the viewer is signed up
     * and stored as the signed-in user. The final idle broadcast leaves the receivers at idle
     * before any test rings.
     */
    @Before
    fun signedInWithAnotherUserOnTheServer() {
        // a new process for each test: the companions that keep the Application get this test's one
        ResultsService.context = app
        CallsReceiver.context = app
        TelephonyManager.setupITelephonyForTest(line)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS)
        signUp(callerNumber.drop(1), callerName)
        storeSignedIn(signUp("966551112223", "Mona Saleh"))
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    }

    @Test
    fun ringingCallShowsTheCallersNameOverTheScreenAtTheStoredPositionAndLogsTheCall() {
        // The stored position "bottom" should come out as gravity BOTTOM | CENTER_HORIZONTAL on
        // the overlay window.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.toastPosition, "bottom")
        ring(callerNumber)
        val overlay = lookUp()

        // single() fails if the app added no overlay or more than one.
        val window = overlays.single()
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (window.layoutParams as WindowManager.LayoutParams).gravity)
        assertEquals(callerName, overlay.nameTv!!.text.toString())
        assertEquals("+ 966501234567", overlay.phoneTv!!.text.toString())
        assertEquals("sa", overlay.countryTv!!.text.toString())
        // The first entry of the overlay's name list must be the caller's name from the server.
        assertEquals(callerName, window.findViewById<ListView>(R.id.usersListView).adapter.getItem(0))
        val row = DatabaseHandler(app).getallCallHistory().single()
        // The call is logged with the number stored without "+" and with type "in".
        assertEquals(listOf(callerName, "966501234567", "in"), listOf(row.name, row.phoneNumber, row.type))
    }

    @Test
    fun overlayDragsAndDeclineEndsTheCallAndClosesIt() {
        ring(callerNumber)
        val overlay = lookUp()
        val window = overlays.single()
        val x = (window.layoutParams as WindowManager.LayoutParams).x
        // A press at (1,1) followed by a move to (31,61) is a 30-pixel horizontal drag, so the
        // window's x must grow by exactly 30.
        touch(window, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(window, MotionEvent.ACTION_MOVE, 31f, 61f)
        assertEquals(x + 30, (window.layoutParams as WindowManager.LayoutParams).x)

        // Decline must end the call through ITelephony, remove the window and make ResultsService
        // stop itself.
        overlay.imgCancel!!.performClick()
        assertEquals(listOf("endCall"), line.asked)
        assertTrue(overlays.isEmpty())
        assertTrue(shadowOf(overlay).isStoppedBySelf)
    }

    @Test
    fun blockEndsTheCallAndStoresTheNumberAndCloseRemovesTheOverlay() {
        ring(callerNumber)
        val overlay = lookUp()
        // This button blocks the caller: the call is ended, the number goes into the blocked table
        // in digits-only form, and the "blocked" toast is shown.
        overlay.imgSilent!!.performClick()
        assertEquals(listOf("endCall"), line.asked)
        assertEquals("966501234567", DatabaseHandler(app).getall().single().phoneNumber)
        assertEquals(app.getString(R.string.blocked), ShadowToast.getTextOfLatestToast())

        // The overlay stays up after blocking until its close button is tapped.
        overlays.single().findViewById<View>(R.id.img_close_toast).performClick()
        assertTrue(overlays.isEmpty())
    }

    @Test
    fun callFromABlockedNumberIsEndedAtOnce() {
        // The number is stored as 966501234567 but the call rings as local 0501234567. The app
        // must match the two, silence the ringer and end the call, in that order.
        DatabaseHandler(app).addContact(UserModel(callerName, "966501234567", "", "", ""))
        ring("0501234567")
        assertEquals(listOf("silenceRinger", "endCall"), line.asked)
    }

    @Test
    fun tappingTheCallNotificationOpensTheResultWithTheCallsData() {
        ring(callerNumber)
        lookUp()
        val notification = notificationTitled(callerNumber)
        // Sends the notification's PendingIntent, then idles the main looper so the started
        // activity is recorded before it is followed.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        val result = follow(NewResultActivity::class.java)
        assertEquals(callerName, result.intent.getStringExtra("name"))
        assertEquals("966501234567", result.findViewById<TextView>(R.id.tvSearchdumber).text.toString())
    }

    @Test
    fun outgoingCallShowsTheOverlayAndNotificationAndLogsTheCallOut() {
        online()
        // The dialled number arrives only in NEW_OUTGOING_CALL; the OFFHOOK broadcast after it
        // carries none.
        app.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, callerNumber))
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        waitUntil { overlays.isNotEmpty() }

        val window = overlays.single()
        assertEquals(callerName, window.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("+ 966501234567", window.findViewById<TextView>(R.id.test1).text.toString())
        assertEquals("sa", window.findViewById<TextView>(R.id.country).text.toString())
        // An outgoing overlay hides the decline button.
        assertEquals(View.INVISIBLE, window.findViewById<View>(R.id.img_cancel).visibility)
        assertEquals("out", DatabaseHandler(app).getallCallHistory().single().type)
        // Reads the intent wrapped in the PendingIntent without sending it.
        val tap = shadowOf(notificationTitled(callerNumber).contentIntent).savedIntent
        assertEquals(NewResultActivity::class.java.name, tap.component!!.className)
        assertEquals(callerName, tap.getStringExtra("name"))
    }

    @Test
    fun aNumberLookedUpOnceIsAnsweredFromTheCacheAlsoOffline() {
        // The first call fills the cache while online. The second call, made after the active
        // network is removed, must still show the name, and both calls are logged as "in".
        val premium = premium(signUp("966509876543", "Salma Nour"))
        ring("+" + premium.phone)
        lookUp()
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        ring("+" + premium.phone)
        val overlay = lookUp()
        assertEquals("Salma Nour", overlay.nameTv!!.text.toString())
        assertEquals(listOf("in", "in"), DatabaseHandler(app).getallCallHistory().map { it.type })
    }

    @Test
    fun anExpiredSessionOpensSignIn() {
        // With the stored token marked expired, the lookup must end by opening LoginActivity.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.RTOKEN, "expired")
        ring(callerNumber)
        serve(HttpService::class.java)
        waitUntil { shadowOf(app).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun lookupsSwitchedOffOrShortNumbersDoNothing() {
        // Three cases in turn: incoming lookups switched off, a nine-digit number with no country
        // code, and a four-digit service code. Each must make HttpService stop itself.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.isIncomingAllowed, "false")
        ring(callerNumber)
        val off = serve(HttpService::class.java)
        MyPreferenceManager.saveToSharedPreferences(app, Constants.isIncomingAllowed, "true")
        ring("501234567")
        val short = serve(HttpService::class.java)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        ring("1234") // a service code
        val code = serve(HttpService::class.java)

        assertTrue(shadowOf(off).isStoppedBySelf && shadowOf(short).isStoppedBySelf && shadowOf(code).isStoppedBySelf)
        // No ResultsService, or any other service, may follow any of the three cases.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(DatabaseHandler(app).getallCallHistory().isEmpty())
        // NewCallReceiver's call-state listener is registered once, not once more on every broadcast
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Reads the shadow's private registration map by reflection; exactly one entry means
        // repeated broadcasts did not register the listener again.
        assertEquals(1, ReflectionHelpers.getField<Map<*, *>>(telephony, "phoneStateRegistrations").size)
    }

    @Test
    fun outgoingCallToAPremiumUserWithoutAJobTitleShowsTheirName() {
        val premium = premium(signUp("966509876543", "Salma Nour"))
        // Saves the premium user's profile with an empty job title before dialling them, so the
        // overlay has to fall back to their name.
        send({ body, callback -> BusinessController.getInstance(app).sendUpdateRequest(app, body, callback) },
            JSONObject().put("token", premium.token).put("jobTitle", "")) // the profile edit, job left empty
        online()
        app.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+" + premium.phone))
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        waitUntil { overlays.isNotEmpty() }
        assertEquals("Salma Nour", overlays.single().findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun overlayServiceRestartedWithoutItsIntentStops() {
        // a sticky service the system restarts after its process was killed gets a null intent
        val restarted = Robolectric.buildService(ResultsService::class.java).create().get()
        // A null intent with flags 0 and startId 2 stands for a restart by the system.
        restarted.onStartCommand(null, 0, 2)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun theNotificationListenerKeepsOneEntryPerLiveNotification() {
        val listener = Robolectric.buildService(NLService::class.java).create().get()
        NLService.updateNotificationList()
        // Every notification built here shares package "phone" and id 7, so a second post replaces
        // the first entry instead of adding one.
        val call = { text: String -> StatusBarNotification("phone", "phone", 7, null, 0, 0,
            Notification.Builder(app, "calls").setContentText(text).build(), Process.myUserHandle(), null, 0L) }
        listener.onNotificationPosted(call("Incoming call"))
        listener.onNotificationPosted(call("Ongoing call")) // the phone app updates its notification
        assertEquals(listOf("Ongoing call"), NLService.getAllNotifications().map { it.notification.extras.getString(Notification.EXTRA_TEXT) })
        // Removing it by the same key must leave the list empty.
        listener.onNotificationRemoved(call("Ongoing call"))
        assertTrue(NLService.getAllNotifications().isEmpty())
    }

    private fun phoneState(state: String, number: String? = null) {
        // For idle and offhook, number is null and the extra is put as null.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        // Idling the main looper delivers the broadcast before the helper returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ring(number: String) = phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)

    /** The lookup the ringing call started (HttpService), then the overlay it hands the result to. */
    private fun lookUp(): ResultsService {
        serve(HttpService::class.java)
        return serve(ResultsService::class.java)
    }

    /** Runs the next service the app started of [type] as the system does: create, then the start command. */
    private fun <T : Service> serve(type: Class<T>): T {
        var intent: Intent? = null
        // Each check takes the next started service off the queue, so services of other types
        // started earlier are consumed and dropped on the way.
        waitUntil { intent = shadowOf(app).nextStartedService; intent?.component?.className == type.name }
        // Mirrors the system's order: onCreate, then onStartCommand with the intent the app sent.
        return Robolectric.buildService(type, intent).create().startCommand(0, 0).get()
    }

    /** The windows the app has put over the screen. */
    private val overlays: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same instant; only action and position matter to the
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * single() fails if no notification, or more than one, has this title.
     */
    private fun notificationTitled(title: String): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    /** [user] buys a package: newupgradeuser, as BillingActivity sends it after a purchase. */
    private fun premium(user: SignedIn): SignedIn {
        // Package type "2" is sent together with the user's id and token.
        send({ body, callback -> BusinessController.getInstance(app).newUpgrade(app, body, callback) },
            JSONObject().put("userId", user.id).put("packType", "2").put("token", user.token))
        return user
    }

    /** Sends [json] encrypted through [request], as the app's screens do, and waits for the reply. */
    private fun send(request: (String, ApisCallback) -> Unit, json: JSONObject) {
        // Only a success reply sets done; an error reply leaves it false, so the wait never ends
        // by success.
        var done = false
        // The body is encrypted with DataEncryption before it is sent, matching what the server
        // expects in the form field.
        request(DataEncryption.encrypt(json.toString()), object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) { done = true }
            override fun onServerError(commandType: CommandTypes, responseStr: String) {}
        })
        waitUntil { done }
    }
}
