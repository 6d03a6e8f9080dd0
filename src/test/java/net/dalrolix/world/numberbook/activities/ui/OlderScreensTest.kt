/*
 * Exercises the older-version screens one at a time. Each screen is built directly with
 * Robolectric, not reached through the app's own flow, and talks to the server reached through
 * Server.stub. signIn registers a user with that server and stores the session and the preferences
 * the older profile screens read. The helpers drive forms, SMS verification (deliverSms, with
 * codes read from the stub's sent-SMS log by smsCodeTo), the photo picker and popup menus. Failure
 * paths point an APIConstants address at a port where nothing listens; Server.pointAppAt restores
 * it, inside a finally block where an assertion could throw first.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsMessage
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import androidx.viewpager.widget.ViewPager
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.google.android.material.tabs.TabLayout
import net.cydelia.dalilk.R
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.fragments.SpecialProfileInfo
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.CallHistoryFragment
import net.dalrolix.world.numberbook.activities.ui.newrelease.NewCompleteProfileActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.NewPremiumUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SocialMainScreen
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The screens of the older version, each started by an explicit intent, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {

    @Test
    fun oldSearchScreenSearchesFromItsNumberTabAndItsDrawerOpensTheSocialScreen() {
        // Two users are signed in. The first number is the one searched for, from the screen
        // opened under the later session.
        signIn("966500001001", "Hala Search")
        signIn("966500001002", "Old Searcher")
        val screen = Robolectric.buildActivity(SoecialUserSearchActivity::class.java).setup().visible().get()
        // Without overlay permission, opening the screen starts the overlay-settings request.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf(screen.getString(R.string.search_by_number), screen.getString(R.string.search_by_name)),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Searching a number must start the result screen showing that number.
        screen.findViewById<EditText>(R.id.et_search_number).setText("966500001001")
        screen.findViewById<Button>(R.id.btn_search_number).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val result = follow(NewResultActivity::class.java)
        assertEquals("966500001001", result.findViewById<TextView>(R.id.tvSearchdumber).text.toString())

        // drawer row 2 acts as coded: the social screen opens and the hosting screen closes
        val drawer = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 2 of the drawer list starts the social screen and finishes the search screen.
        drawer.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        follow(SocialMainScreen::class.java)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun editModeSendsUpdateprofileAndStoresIt() {
        signIn("966500002001", "Before Edit")
        ShadowSettings.setCanDrawOverlays(true)
        // Edit mode uses the signed-in user's own number, so no new verification is needed.
        val form = editForm("966500002001")
        form.findViewById<EditText>(R.id.et_special_user_name).setText("After Edit")
        form.findViewById<Button>(R.id.btn_special_user_complete_register).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component != null } // not the SMS permission request
        follow(SoecialUserSearchActivity::class.java)
        // The edited name is stored, and the job passed in the extras is kept.
        assertEquals("After Edit", pref(Constants.SPECIAL_USER_NAME))
        assertEquals("Pilot", pref(Constants.SPECIAL_USER_JOB))
        assertEquals(form.getString(R.string.data_updated), ShadowToast.getTextOfLatestToast())
        // the server holds the new name
        val found = ask({ body, callback -> BusinessController.getInstance(app).searchByName(app, body, callback) },
            JSONObject().put("contName", "After Edit").put("token", pref(Constants.RTOKEN)))
        // searchByName on the new name returns this user's number, which proves the change reached
        // the server and not only the preferences.
        assertEquals("966500002001", found.getJSONArray("result").getJSONObject(0).getString("phoneNo"))
    }

    @Test
    fun profileFormChecksStopTheSend() {
        signIn("966500003001", "Checked User")
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        // The count of SMS sent so far, to show later that none of the rejected sends added one.
        val sent = Server.stub.sentSms.size
        val form = Robolectric.buildActivity(SpecialUserActivity::class.java).setup().get()
        val name = form.findViewById<EditText>(R.id.et_special_user_name)
        val number = form.findViewById<EditText>(R.id.et_special_user_number)
        val send = form.findViewById<Button>(R.id.btn_special_user_complete_register)
        number.setText("966500003001")
        // The first check is the missing name, which is reported by a toast.
        send.performClick()
        assertEquals(form.getString(R.string.name_missed), ShadowToast.getTextOfLatestToast())
        name.setText("Checked User")
        form.findViewById<EditText>(R.id.et_special_user_email).setText("not-an-email")
        send.performClick()
        // An email that is present but malformed is rejected. The field is emptied afterwards so
        // only the number check is left.
        assertEquals(form.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.et_special_user_email).setText("")
        number.setText("96650")
        // The five-digit number "96650" is refused by clearing the field and putting the
        // wrong-number text in its hint.
        send.performClick()
        assertEquals("", number.text.toString())
        assertEquals(form.getString(R.string.wrong_number), number.hint.toString())
        // A pause and an idle give any late reply time to post. No screen may start and no SMS may
        // be sent.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(sent, Server.stub.sentSms.size)
    }

    @Test
    fun upgradeSendsUpgradeuserAndTheCodeArrivingBySmsIsVerified() {
        signIn("966500004001", "Upgrading User")
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        // The code screen shows the number with a plus in front.
        val codeScreen = upgradeCodeScreen("966522224444")
        assertEquals("+966522224444", codeScreen.findViewById<TextView>(R.id.tv_num).text.toString())

        // The code the server texted arrives as an SMS. The screen reads it, verifies it, opens
        // the photo screen and marks the user as a temporary premium user.
        deliverSms(smsCodeTo("966522224444"))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        follow(SpecialUSerPhotoSelcectActicity::class.java)
        assertEquals("true", pref(Constants.TEMP_SPECIAL))
    }

    @Test
    fun upgradeCodeScreenKeepsOneCountdownAndSendsAnSmsCodeAllowedAtThePromptOnce() {
        signIn("966500004101", "Prompted User")
        val codeScreen = upgradeCodeScreen("966522225555")
        val asked = shadowOf(codeScreen).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // IntArray(2) is two zeros, and PERMISSION_GRANTED is 0, so both requested permissions
        // count as granted.
        codeScreen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))

        // resend starts the countdown; a wrong code shows resend again while it runs; resend again
        val resend = codeScreen.findViewById<TextView>(R.id.tv_resend_code)
        // First pass: resend, then type a wrong code and wait until resend shows again while the
        // countdown runs. Second pass: resend again.
        for (wrong in listOf(true, false)) {
            val sent = Server.stub.sentSms.size
            resend.performClick()
            waitUntil { Server.stub.sentSms.size > sent }
            // A wrong code is the sent one plus 1 modulo 10000, padded to four digits. For
            // example, 0042 gives 0043 and 9999 gives 0000.
            if (wrong) codeScreen.findViewById<EditText>(R.id.et_code).setText("%04d".format((smsCodeTo("966522225555").toInt() + 1) % 10000))
            if (wrong) waitUntil { resend.visibility == View.VISIBLE }
        }
        // progressCount is read by reflection. One countdown moving about once a second adds at
        // most 3 in 2.5 s; two running side by side would add more.
        val count = { ReflectionHelpers.getField<Float>(codeScreen, "progressCount") }
        val start = count()
        Thread.sleep(2500)
        assertTrue("counted ${count() - start} in 2.5 s", count() - start <= 3f)

        val toasts = ShadowToast.shownToastCount()
        deliverSms(smsCodeTo("966522225555"))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        follow(SpecialUSerPhotoSelcectActicity::class.java)
        // Lets any late toast post before the count is compared.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(toasts + 2, ShadowToast.shownToastCount()) // the code and "verified": one request
    }

    @Test
    fun updatedNumberCodeIsResentThenVerified() {
        signIn("966500005001", "Moving User")
        ShadowSettings.setCanDrawOverlays(true)
        // Edit mode with a number different from the signed-in one, which sends the new number for
        // verification.
        val form = editForm("966533335555")
        form.findViewById<Button>(R.id.btn_special_user_complete_register).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The queue is cleared so the only started activity read later is the photo screen.
        shadowOf(app).clearNextStartedActivities()

        val codeScreen = Robolectric.buildActivity(UpdateRequestVerificationCode::class.java).setup().get()
        // The update code screen shows the new number without a plus.
        assertEquals("966533335555", codeScreen.findViewById<TextView>(R.id.tv_num).text.toString())
        val sent = Server.stub.sentSms.size
        codeScreen.findViewById<TextView>(R.id.tv_resend_code).performClick()
        waitUntil { Server.stub.sentSms.size > sent }
        val code = smsCodeTo("966533335555")
        val pin = codeScreen.findViewById<EditText>(R.id.et_code)
        // Same wrong-code arithmetic as above: one more than the sent code, wrapped at 10000 and
        // padded to four digits.
        pin.setText(((code.toInt() + 1) % 10000).toString().padStart(4, '0'))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Wrong code" }
        // After a wrong code, no progress dialog may be left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The field is emptied before each full code, so every entry starts from an empty field.
        pin.setText("")
        // With verify going to a dead port, the progress dialog must still close once the call
        // fails.
        APIConstants.MAIN_ENDPOINT = "http://127.0.0.1:1/api/v1/" // a verify no server answers
        try {
            pin.setText(code)
            waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        } finally {
            Server.pointAppAt(Server.stub.baseUrl)
        }
        // With the server back, the right code is verified and the photo screen opens.
        pin.setText("")
        pin.setText(code)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        follow(SpecialUSerPhotoSelcectActicity::class.java)
    }

    @Test
    fun pickedPhotosAreResizedUploadedAndListed() {
        val id = signIn("966500006001", "Photo User")
        uploadTwoPhotos()
        // Two photos are stored as "1-2-", one slot number with a dash each, together with the
        // premium package id.
        assertEquals("1-2-", pref(Constants.USER_PHOTOS))
        assertEquals("10", pref(Constants.PACKAGE_ID))
        // The server serves each upload as "<user id>-<slot>.jpg".
        assertEquals(200, imageStatus("$id-1.jpg"))
        assertEquals(200, imageStatus("$id-2.jpg"))
    }

    @Test
    fun editModeLoadsThePhotosSetsOneAsProfileAndDeletesOne() {
        val id = signIn("966500007001", "Editing Photos")
        uploadTwoPhotos()
        // Edit mode gets the stored photo list in its extras and loads both images from the
        // server.
        val screen = Robolectric.buildActivity(SpecialUSerPhotoSelcectActicity::class.java,
            Intent(app, SpecialUSerPhotoSelcectActicity::class.java).putExtra("fromEdit", "true")
                .putExtra(Constants.USER_PHOTOS, "1-2-")).setup().visible().get()
        val first = screen.findViewById<ImageView>(R.id.special_user_image1)
        val second = screen.findViewById<ImageView>(R.id.special_user_image2)
        // Picasso batches its results for 200 ms of the (simulated) clock before it hands them to the screen
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); first.drawable != null && second.drawable != null }

        // With delete going to a dead address, the first photo must stay.
        APIConstants.deleteImageURL = "http://127.0.0.1:1/" // a delete no server answers keeps the photo
        first.performClick()
        tapPopupRow(screen, 0)
        Server.pointAppAt(Server.stub.baseUrl)
        second.performClick()
        // Setting the second photo as profile swaps the order to "2-1-".
        tapPopupRow(screen, 2) // set as profile
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.photo_set_as_profile) }
        assertEquals("2-1-", pref(Constants.USER_PHOTOS))

        first.performClick()
        // After the swap the first slot holds photo 2. Deleting it leaves "1-", its file on the
        // server returns 404, and photo 1 is still served.
        tapPopupRow(screen, 0) // delete
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        follow(SoecialUserSearchActivity::class.java)
        assertEquals("1-", pref(Constants.USER_PHOTOS))
        assertEquals(404, imageStatus("$id-2.jpg"))
        assertEquals(200, imageStatus("$id-1.jpg"))
    }

    @Test
    fun failedPhotoUploadsOrNameRequestsAreReportedAndNothingUndecodableIsPicked() {
        signIn("966500006101", "Failing Photos")
        val controller = photoScreen()
        val screen = controller.get()
        // Invalid image data no longer decodes, as on a phone, so the text file cannot be picked.
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as a phone, decode nothing from a non-image
        pick(screen, R.id.special_user_image1, "not a picture".toByteArray())
        assertTrue(SpecialUSerPhotoSelcectActicity.photosPathesList.isEmpty())
        for (slot in listOf(R.id.special_user_image1, R.id.special_user_image2)) pick(screen, slot, png())
        val picked = SpecialUSerPhotoSelcectActicity.photosPathesList.toList()
        // Deleting the first picked file makes its upload fail while the second succeeds.
        picked[0].delete() // the first upload fails, the last succeeds
        // A showing MaterialDialog is the progress spinner of the submit.
        val spinning = { ShadowDialog.getShownDialogs().any { it is MaterialDialog && it.isShowing } }
        screen.findViewById<Button>(R.id.btn_images_submit).performClick()
        waitUntil { !spinning() }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Since an upload failed, the stored photo list stays the string "null" and no
        // confirmation alert appears.
        assertEquals("null", pref(Constants.USER_PHOTOS))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The uploads now succeed, but the name request goes to a dead port and must end in the
        // server-error toast.
        picked[0].writeBytes(png()) // the uploads succeed, the name request gets no answer
        APIConstants.MAIN_ENDPOINT = "http://127.0.0.1:1/api/v1/"
        try {
            screen.findViewById<Button>(R.id.btn_images_submit).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.error_server) }
        } finally {
            Server.pointAppAt(Server.stub.baseUrl)
        }
        // The spinner must be gone and the screen still open, so the user can retry.
        assertFalse(spinning())
        assertFalse(screen.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun profileInfoShowsTheSamePhotosWhenItsViewIsMadeAgain() {
        Server.stub
        // Two photos are stored before the fragment's view is first made.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.USER_PHOTOS, "1-2-")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val info = SpecialProfileInfo()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, info).commitNow()
        host.supportFragmentManager.beginTransaction().detach(info).commitNow() // as the back stack does
        host.supportFragmentManager.beginTransaction().attach(info).commitNow()
        // The view made again must have the same visibilities: the first slot shown and the other
        // three gone.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE), listOf(R.id.special_user_image1,
            R.id.special_user_image2, R.id.special_user_image3, R.id.special_user_image4).map { info.requireView().findViewById<View>(it).visibility })
    }

    @Test
    fun profileScreenShowsTheStoredProfileAndItsTabs() {
        signIn("966500008001", "Profile Owner")
        for ((key, value) in listOf(Constants.SPECIAL_USER_NAME to "Profile Owner",
                Constants.SPECIAL_USER_EMAIL to "owner@mail.test", Constants.SPECIAL_USER_NUMBER to "966500008001"))
            MyPreferenceManager.saveToSharedPreferences(app, key, value)
        // Name and email come from the preferences stored just above.
        val screen = Robolectric.buildActivity(SpecialUserProfileActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Profile Owner", screen.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("owner@mail.test", screen.findViewById<TextView>(R.id.tv_email).text.toString())
        // Both the tab strip and the pager adapter have five entries, and the call-history page is
        // among the fragments.
        assertEquals(5, screen.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        assertEquals(5, screen.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertTrue(screen.supportFragmentManager.fragments.any { it is CallHistoryFragment })
    }

    @Test
    fun congratulationsOpenTheSearchScreenOnceThenForward() {
        val screen = Robolectric.buildActivity(CongratulatingActivity::class.java).setup().get()
        // Opening the screen starts nothing by itself the first time.
        assertNull(shadowOf(app).nextStartedActivity)
        screen.findViewById<Button>(R.id.btn_earn_points).performClick()
        // The earn-points button starts nothing here.
        assertNull(shadowOf(app).nextStartedActivity)
        screen.findViewById<Button>(R.id.btn_search_for_caller).performClick()
        // The search button starts the old search screen and finishes this one.
        assertEquals(SoecialUserSearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        // A second CongratulatingActivity forwards to the search screen at once, without a tap.
        Robolectric.buildActivity(CongratulatingActivity::class.java).setup()
        assertEquals(SoecialUserSearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsScreenStoresTheLookupSwitchesAndThePositionOnBack() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val incoming = screen.findViewById<Switch>(R.id.settings_allow_icoming)
        val outgoing = screen.findViewById<Switch>(R.id.settings_allow_outgoing)
        // Both switches start checked when nothing is stored.
        assertTrue(incoming.isChecked && outgoing.isChecked)
        incoming.performClick()
        assertEquals("false", pref(Constants.isIncomingAllowed))
        outgoing.performClick()
        assertEquals("false", pref(Constants.isoutgoingAllowed))
        // With both lookups off the position group is hidden; turning outgoing back on shows it
        // again.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.radio_position).visibility)
        outgoing.performClick()
        assertEquals("true", pref(Constants.isoutgoingAllowed))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.radio_position).visibility)
        screen.findViewById<RadioButton>(R.id.top).performClick()
        // The chosen position is stored only on back, which also finishes the screen.
        screen.onBackPressed()
        assertEquals("top", pref(Constants.toastPosition))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun layoutOnlyScreensOpenWithTheirLayouts() {
        val profile = Robolectric.buildActivity(NewCompleteProfileActivity::class.java).setup().get()
        // These screens are checked only for opening with a known view in their layout.
        assertNotNull(profile.findViewById<Button>(R.id.btn_save))
        val premium = Robolectric.buildActivity(NewPremiumUserSearchResult::class.java).setup().get()
        assertNotNull(premium.findViewById<Button>(R.id.btn_block))
    }

    // ---- helpers ----

    private fun pref(key: String) = MyPreferenceManager.getFromSharedPreferences(app, key)

    /** Sends [json] through one BusinessController call and returns the decrypted reply. */
    private fun ask(send: (String, ApisCallback) -> Unit, json: JSONObject): JSONObject {
        // The reply is captured by the callback. A server error throws an AssertionError from
        // whatever thread runs the callback.
        var reply: String? = null
        // The request body is encrypted as the app sends it, and the reply is decrypted the same
        // way.
        send(DataEncryption.encrypt(json.toString()), object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) { reply = responseStr }
            override fun onServerError(commandType: CommandTypes, responseStr: String) { throw AssertionError(responseStr) }
        })
        waitUntil { reply != null }
        return JSONObject(DataEncryption.decrypt(reply!!))
    }

    /**
     * The latest SMS logged for phone is expected in the form "SMS to <phone>: … <code>". The code
     * is the text after its last space, and last() throws if none was sent.
     */
    private fun smsCodeTo(phone: String) = Server.stub.sentSms.last { it.startsWith("SMS to $phone:") }.substringAfterLast(' ')

    /** signUp/storeSignedIn, plus what LoginActivity and CompleteProfileActivity also store (no photos yet: "null"). */
    private fun signIn(phone: String, name: String): String {
        online()
        val user = signUp(phone, name)
        storeSignedIn(user)
        // Both values are stored the way the login and profile screens store them; "null" is the
        // literal string meaning no photos.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.SPECIAL_USER_NUMBER_byNumber, phone)
        MyPreferenceManager.saveToSharedPreferences(app, Constants.USER_PHOTOS, "null")
        return user.id
    }

    /** SpecialUserActivity in edit mode, with the extras its edit caller (SpecialProfileInfo) sends. */
    private fun editForm(number: String): Activity = Robolectric.buildActivity(SpecialUserActivity::class.java,
        Intent(app, SpecialUserActivity::class.java).putExtra("fromEdit", "true").putExtra(Constants.SPECIAL_USER_JOB, "Pilot")
            .putExtra(Constants.SPECIAL_USER_EMAIL, "pilot@mail.test").putExtra(Constants.SPECIAL_USER_NUMBER, number)
            .putExtra(Constants.SPECIAL_USER_NAME, pref(Constants.NORMAL_USER_NAME))).setup().get()

    /** An SMS_RECEIVED broadcast whose text is [text], as the phone delivers it. */
    private fun deliverSms(text: String) {
        // The leading zero byte is an empty service-centre address. A received PDU starts with
        // one, while the encoded submit PDU leaves it out.
        val pdu = byteArrayOf(0) + SmsMessage.getSubmitPdu(null, "966500000000", text, false).encodedMessage
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", SmsMessage.FORMAT_3GPP))
        // Idling runs the registered receivers before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps row [row] of the popup menu the screen shows. */
    private fun tapPopupRow(screen: Activity, row: Int) {
        fun View.list(): ListView? = this as? ListView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).list() } }
        // The last view added to the screen's window manager is the popup just shown.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager).views.last().list()!!
        popup.performItemClick(null, row, 0)
    }

    /** SpecialUserActivity's upgrade form filled in for [number] and sent: the code screen it opens. */
    private fun upgradeCodeScreen(number: String): ReceiveActivationCodeActivity {
        val form = Robolectric.buildActivity(SpecialUserActivity::class.java).setup().get()
        form.findViewById<EditText>(R.id.et_special_user_name).setText("Premium Shop")
        form.findViewById<EditText>(R.id.et_special_user_number).setText(number)
        form.findViewById<EditText>(R.id.et_special_user_email).setText("shop@mail.test")
        form.findViewById<EditText>(R.id.et_special_user_job).setText("Shop")
        // Sending the filled form starts the SMS permission prompt and then the code screen.
        form.findViewById<Button>(R.id.btn_special_user_complete_register).performClick()
        // the form's SMS permission prompt is a started activity too, one without a component
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component != null }
        return follow(ReceiveActivationCodeActivity::class.java)
    }

    /** The photo screen as a new premium user reaches it (no extras). */
    private fun photoScreen(): ActivityController<SpecialUSerPhotoSelcectActicity> {
        // Overlay and storage permissions are granted so the screen neither detours nor asks while
        // photos are picked.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(SpecialUSerPhotoSelcectActicity::class.java).setup().visible()
    }

    /**
     * A 40 × 30 PNG image, encoded as bytes.
     */
    private fun png() = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** Taps the empty [slot], "add photo", and answers the picker with a file holding [content]. */
    private fun pick(screen: Activity, slot: Int, content: ByteArray) {
        screen.findViewById<ImageView>(slot).performClick()
        // Row 0 of an empty slot's popup is "add photo", which starts the ACTION_PICK picker.
        tapPopupRow(screen, 0) // add photo
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The same cache file is rewritten on every pick.
        val picture = File(app.cacheDir, "picked.png")
        picture.writeBytes(content)
        // The pick result is answered with a file URI, as a gallery would return it.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(app).clearNextStartedActivities() // the picker intent, answered above
    }

    /** Two photos picked into slots 1 and 2 on the photo screen, then sent. */
    private fun uploadTwoPhotos() {
        val controller = photoScreen()
        val screen = controller.get()
        // Each pick must show the image in its slot before the next one.
        for (slot in listOf(R.id.special_user_image1, R.id.special_user_image2)) {
            pick(screen, slot, png())
            assertNotNull(screen.findViewById<ImageView>(slot).drawable)
        }
        screen.findViewById<Button>(R.id.btn_images_submit).performClick()
        // The upload ends in an alert. Its positive button opens the old search screen and
        // finishes the photo screen.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        follow(SoecialUserSearchActivity::class.java)
        assertTrue(screen.isFinishing)
        // The controller is driven to destroy, so the photo screen ends before the test returns.
        controller.pause().stop().destroy()
    }

    /**
     * Returns the HTTP status the server gives for the image named name.
     */
    private fun imageStatus(name: String): Int =
        (URL(APIConstants.imageRetrieveURL + name).openConnection() as HttpURLConnection).responseCode
}
