/*
 * Walks the sign-in flow through the real screens under Robolectric: the phone number on
 * LoginActivity, the code sent by SMS through Server.stub, the code screen, the profile form and
 * finally MainScreen, then checks the preferences the flow leaves behind. Each step reads the next
 * started activity from the shadow application and builds it with follow, so a step only works
 * once the previous screen has started the next one. clearNextStartedActivities drops intents the
 * test does not follow. The failure cases check the toast text and that the MaterialDialog wait
 * dialog has closed.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.hbb20.CountryCodePicker
import net.cydelia.dalilk.R
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * A getter, so every read fetches the default preferences again after the screens have written
     * to them.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun start() {
        // Read only so that Server is set up before any screen talks to it; online() then runs
        // before each test.
        Server.stub
        online()
    }

    /** The phone number typed on the sign-in screen (Saudi Arabia, +966), sent on the button. */
    private fun sendNumber(login: Activity, local: String) {
        // Choosing SA sets the country code 966, which is placed in front of the typed number.
        login.findViewById<CountryCodePicker>(R.id.ccp_login).setCountryForNameCode("SA")
        login.findViewById<EditText>(R.id.et_login_number).setText(local)
        login.findViewById<Button>(R.id.btn_login).performClick()
    }

    /** Signs in from the sign-in screen up to the code screen; the code the stand-in "sent" by SMS. */
    private fun codeScreen(local: String): Pair<RecieveActivationCodeForPhoneLog, String> {
        // Builds and sets up a fresh LoginActivity, types the number and waits until it starts the
        // code screen.
        sendNumber(Robolectric.buildActivity(LoginActivity::class.java).setup().get(), local)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val sms = Server.stub.sentSms.last()
        // The last SMS reads "SMS to <number>: <code>". Its number must be 966 followed by the
        // typed digits without the leading zero, so 0501110002 gives 966501110002.
        assertEquals("966" + local.trimStart('0'), sms.substringAfter("SMS to ").substringBefore(":"))
        val screen = follow(RecieveActivationCodeForPhoneLog::class.java)
        shadowOf(app).clearNextStartedActivities() // the permission request
        // The code is the text after the last ": " of that SMS.
        return screen to sms.substringAfterLast(": ")
    }

    /**
     * True while any MaterialDialog shown by a screen is still up.
     */
    private fun pleaseWaitShowing() = ShadowDialog.getShownDialogs().any { it is MaterialDialog && it.isShowing }

    /**
     * Waits until some screen has started another one, then builds that one as the given type.
     */
    private fun <T : Activity> next(type: Class<T>): T {
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return follow(type)
    }

    @Test
    fun signInFromTheLauncherToTheMainScreen() {
        // Skip on the launch screen leads to MainActivity. After 3 simulated seconds, for a user
        // who is not signed in, it starts LoginActivity.
        launch().findViewById<Button>(R.id.btn_skip).performClick()
        follow(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        sendNumber(follow(LoginActivity::class.java), "0501110001")
        val codeScreen = next(RecieveActivationCodeForPhoneLog::class.java)
        // The code screen shows the country code and the number without its leading zero,
        // separated by two spaces.
        assertEquals("966  501110001", codeScreen.findViewById<TextView>(R.id.et_registration_number).text.toString())
        val id = codeScreen.intent.getStringExtra("id")
        // Typing the whole code is enough to submit it; no button is pressed.
        codeScreen.findViewById<PinEntryEditText>(R.id.et_code).setText(Server.stub.sentSms.last().substringAfterLast(": "))

        val profile = next(CompleteProfileActivity::class.java)
        // A new account opens the profile form with an empty first name.
        assertEquals("", profile.findViewById<EditText>(R.id.et_first_name).text.toString())
        profile.findViewById<EditText>(R.id.et_first_name).setText("Sara")
        profile.findViewById<EditText>(R.id.et_second_name).setText("Ali")
        profile.findViewById<Button>(R.id.btn_save).performClick()
        next(MainScreen::class.java)
        assertFalse(pleaseWaitShowing())

        // After saving, the id passed to the code screen is stored under both id keys and a
        // non-empty token is kept. The stored name is the first and second name joined by one
        // space.
        assertEquals("true", prefs.getString("logged", ""))
        assertEquals(id, prefs.getString(Constants.byNumberId, ""))
        assertEquals(id, prefs.getString(Constants.DATABASE_ID, ""))
        assertNotEquals("", prefs.getString(Constants.RTOKEN, ""))
        assertEquals("Sara Ali", prefs.getString(Constants.NORMAL_USER_NAME, ""))
    }

    @Test
    fun theCodeArrivingBySmsIsFilledInAndSent() {
        val (screen, code) = codeScreen("0501110002")
        // The user allows the SMS permission the screen asks for on its first start.
        val asked = shadowOf(screen).lastRequestedPermission
        // The code screen asks for REQUEST_SMS when it starts. The empty answer is sent first and
        // the real grant second, so both paths of onRequestPermissionsResult run.
        assertEquals(Constants.REQUEST_SMS, asked.requestCode)
        screen.onRequestPermissionsResult(asked.requestCode, arrayOf<String>(), IntArray(0)) // an interrupted prompt answers with no results
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // An SMS whose text starts with the code. Idling the main looper lets the screen's
        // receiver fill the code in, which also submits it.
        app.sendBroadcast(smsIntent("+966500000000", "$code is your activation code"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(code, screen.findViewById<PinEntryEditText>(R.id.et_code).text.toString())
        next(CompleteProfileActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One more second gives any late wrong-code toast time to appear before the check.
        assertNotEquals(app.getString(R.string.code_is_wrong), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aWrongCodeIsRefused() {
        val (screen, code) = codeScreen("0501110003")
        // One more than the right code, wrapped and zero-padded to four digits: 0420 becomes 0421
        // and 9999 becomes 0000.
        val wrong = "%04d".format((code.toInt() + 1) % 10000)
        screen.findViewById<PinEntryEditText>(R.id.et_code).setText(wrong)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.code_is_wrong), ShadowToast.getTextOfLatestToast())
        assertFalse(pleaseWaitShowing())
        // After a refusal the resend button is visible and no screen has been started.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_send_again).visibility)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anEmptyOrShortNumberAndAnEmptyNameAreRefusedAndAFailedSaveIsReported() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val sent = Server.stub.sentSms.size
        // A blank number gets num_missed and the short 0123 gets wrong_number. Both are refused
        // before any request: no dialog opens and the SMS count stays the same.
        sendNumber(login, "  ")
        assertEquals(app.getString(R.string.num_missed), ShadowToast.getTextOfLatestToast())
        sendNumber(login, "0123")
        assertEquals(app.getString(R.string.wrong_number), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(sent, Server.stub.sentSms.size)

        val (screen, code) = codeScreen("0501110004")
        screen.findViewById<PinEntryEditText>(R.id.et_code).setText(code)
        val profile = next(CompleteProfileActivity::class.java)
        // A first name made only of a space gets name_missed. The second of idling afterwards
        // shows that no screen starts.
        profile.findViewById<EditText>(R.id.et_first_name).setText(" ")
        profile.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(app.getString(R.string.name_missed), ShadowToast.getTextOfLatestToast())
        assertFalse(pleaseWaitShowing())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(app).nextStartedActivity)

        profile.findViewById<EditText>(R.id.et_first_name).setText("Sara")
        Server.pointAppAt("http://127.0.0.1:1/") // no server answers there
        // The finally block restores the address, so later tests still reach Server.stub even if
        // the wait fails.
        try {
            profile.findViewById<Button>(R.id.btn_save).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_server) }
        } finally {
            Server.pointAppAt(Server.stub.baseUrl)
        }
        assertFalse(pleaseWaitShowing())
    }

    @Test
    fun anExpiredSessionSendsTheUserBackToSignIn() {
        // A stored signed-in state with a token the server does not accept. commit writes it at
        // once, before the launcher reads it.
        prefs.edit().putString("logged", "true").putString(Constants.RTOKEN, "expired")
            .putString(Constants.PACKAGE_ID, "1").commit()
        launch().findViewById<Button>(R.id.btn_skip).performClick()
        follow(MainActivity::class.java)
        // Because the user is signed in, MainActivity goes to MainScreen after the 3 seconds
        // instead of to sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val main = follow(MainScreen::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        // Intents started while MainScreen loads are dropped, so next sees only the one the search
        // causes.
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<EditText>(R.id.et_search_number).setText("0501110005")
        main.findViewById<Button>(R.id.btn_search_number).performClick()
        // The search fails on the stale token and sends the user back to LoginActivity with the
        // login_again toast.
        next(LoginActivity::class.java)
        assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast())
    }

    /** An SMS_RECEIVED broadcast as the phone sends it: one SMS-DELIVER PDU (UCS-2 text), format 3gpp. */
    private fun smsIntent(from: String, text: String): Intent {
        // The sender's digits without the plus sign, for example the twelve digits of
        // 966500000000.
        val digits = from.trimStart('+')
        // The address is stored as swapped digit pairs. An F is appended, the string is cut into
        // pairs, a lone trailing character is dropped, and each pair is stored low digit first.
        // "96" becomes 6*16+9 = 105. With an odd digit count the last digit is paired with F (15),
        // so "3F" becomes 15*16+3 = 243.
        val address = (digits + "F").chunked(2).filter { it.length == 2 }
            .map { (it[1].digitToIntOrNull() ?: 15) * 16 + it[0].digitToInt() }
        // Two bytes per character, big-endian, matching the UCS-2 coding the format names.
        val body = text.toByteArray(Charsets.UTF_16BE)
        // digits.length counts digits, not the bytes of the address (12 digits fill 6 bytes).
        // body.size is the last header value and is narrowed to a single byte.
        val header = listOf(0x00, 0x04, digits.length, 0x91) + address + listOf(0x00, 0x08, 0x52, 0x10, 0x10, 0, 0, 0, 0, body.size)
        // Each header Int is narrowed with toByte, so values above 127 keep their bit pattern as
        // negative bytes.
        val pdu = header.map { it.toByte() }.toByteArray() + body
        return Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }
}
