/*
 * Robolectric tests that drive the upgrade flow from the main screen's drawer through
 * BillingActivity, checking toasts, dialogs, started screens and the values left in default shared
 * preferences. A main screen comes either from walking the real login, code-entry and profile
 * screens, reading the code from the server's recorded SMS, or from writing a free-package login
 * straight into preferences. PaidStore replaces the activity's billingClient so that a launched
 * purchase completes on the main looper. The ask helper then queries the server directly to
 * confirm the package it recorded. start() runs before every test, before any screen is built.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.hbb20.CountryCodePicker
import net.cydelia.dalilk.R
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.newrelease.PremiumActivatedActivity
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    /**
     * A getter rather than a stored value, so every read goes to the default preferences of app as
     * it is at that moment.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun start() {
        Server.stub
        online()
    }

    /**
     * Waits until some activity start has been recorded before following it, so a start that is
     * queued after the click, for example once a server reply arrives, is not missed.
     */
    private fun <T : Activity> next(type: Class<T>): T {
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return follow(type)
    }

    /** A new user signed in through the app's own screens (+966 [local]), ending on the main screen. */
    private fun signedIn(local: String): MainScreen {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Fixing the country to SA gives dial code 966: local 0502220001 becomes the number
        // 966502220001 that the paid test later searches for.
        login.findViewById<CountryCodePicker>(R.id.ccp_login).setCountryForNameCode("SA")
        login.findViewById<EditText>(R.id.et_login_number).setText(local)
        login.findViewById<Button>(R.id.btn_login).performClick()
        // The code is the text after the last ": " of the newest SMS line ("SMS to <number>:
        // <code>"), so this relies on the sign-in having sent the most recent SMS.
        next(RecieveActivationCodeForPhoneLog::class.java).findViewById<PinEntryEditText>(R.id.et_code)
            .setText(Server.stub.sentSms.last().substringAfterLast(": "))
        val profile = next(CompleteProfileActivity::class.java)
        // These four values are what the profile-editor test later expects to find prefilled.
        mapOf(R.id.et_first_name to "Omar", R.id.et_second_name to "Said", R.id.et_address to "Riyadh", R.id.et_job to "Baker")
            .forEach { (id, text) -> profile.findViewById<EditText>(id).setText(text) }
        profile.findViewById<Button>(R.id.btn_save).performClick()
        val main = next(MainScreen::class.java)
        // Runs the work MainScreen posted while starting, so the starts it queues are present when
        // they are cleared below.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).clearNextStartedActivities() // its permission and overlay requests
        return main
    }

    private fun freeUserMainScreen(): MainScreen {
        // commit() writes synchronously, so MainScreen reads the logged-in flag and package "1"
        // while it is being created; "1" is the value the unpaid test expects to stay unchanged.
        prefs.edit().putString("logged", "true").putString(Constants.PACKAGE_ID, "1").commit()
        return Robolectric.buildActivity(MainScreen::class.java).setup().get()
    }

    /** Opens the drawer and taps its "upgrade" row (adapter position 3, after the header). */
    private fun tapUpgrade(main: MainScreen) {
        // Drops earlier starts so that the follow() after the tap picks up the screen the tap
        // opened.
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<DrawerLayout>(R.id.DrawerLayout).openDrawer(GravityCompat.START)
        // findViewHolderForAdapterPosition gives null for a row not yet laid out, and the !! below
        // would then throw, so the drawer's list is laid out first.
        shadowOf(Looper.getMainLooper()).idle()
        val row = main.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(3)!!.itemView
        // Guards the hard-coded position: if the drawer order changes, the test fails here instead
        // of clicking another row.
        assertEquals(app.getString(R.string.upgrade), row.findViewById<TextView>(R.id.tv_nav_drawer).text)
        row.performClick()
    }

    @Test
    fun withNoTileOrTheFreeTileTheScreenAsksForAPremiumPackage() {
        tapUpgrade(freeUserMainScreen())
        val billing = follow(BillingActivity::class.java)
        billing.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(app.getString(R.string.chooseCorrectPackage), ShadowToast.getTextOfLatestToast())
        // Cleared so the next assertion sees a toast raised by the second click, not the one left
        // from the first.
        ShadowToast.reset()
        billing.findViewById<View>(R.id.img_package1).performClick()
        billing.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(app.getString(R.string.chooseCorrectPackage), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aChosenTileWithUnpaidBillingLeavesTheScreenUsable() {
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread instead of letting them crash the run, and the
        // finally block restores the previous handler so later tests don't inherit it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            tapUpgrade(freeUserMainScreen())
            val billing = follow(BillingActivity::class.java)
            billing.findViewById<View>(R.id.img_package2).performClick()
            assertEquals(2, billing.currentChoice)
            billing.findViewById<Button>(R.id.btn_save).performClick()
            // About one second in total of idling and sleeping, so background work can post its
            // results to the main looper and have them run.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals(listOf<Throwable>(), crashes)
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals("1", prefs.getString(Constants.PACKAGE_ID, ""))
            // The screen still reacts after the failed payment: a new tile can be chosen.
            billing.findViewById<View>(R.id.img_package3).performClick()
            assertEquals(3, billing.currentChoice)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun aPaidPurchaseIsRecordedAndOpensPremiumActivated() {
        tapUpgrade(signedIn("0502220001"))
        val billing = follow(BillingActivity::class.java)
        val store = PaidStore(billing)
        // Installed before any tile is tapped, so the purchase flow goes through PaidStore and
        // never through a real store.
        billing.billingClient = store
        billing.findViewById<View>(R.id.img_package2).performClick()
        billing.findViewById<Button>(R.id.btn_save).performClick()
        val premium = next(PremiumActivatedActivity::class.java)

        // the "yearly" tile (package "3") buys the yearly subscription
        assertEquals(listOf("dalilk_yearly_package"), store.bought)
        // The purchase is saved in both keys.
        assertEquals("3", prefs.getString(Constants.PACKAGE_ID, ""))
        assertEquals("3", prefs.getString(Constants.recentUpgradedPackage, ""))
        // The token stored by the sign-in. The number 966502220001 already starts with key 966, so
        // it is searched as it stands.
        val search = JSONObject().put("token", prefs.getString(Constants.RTOKEN, ""))
            .put("phoneNo", "966502220001").put("countryKey", "966")
        // The server's own record of the package, not just the app's preferences.
        assertEquals("3", ask("manualsearch4", search).getJSONObject("result").getString("packType"))

        // back goes to the main screen, where "upgrade" now tells the user they are premium already
        premium.onBackPressed()
        val main = follow(MainScreen::class.java)
        tapUpgrade(main)
        assertEquals(app.getString(R.string.goto_subscription), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        // The tap shows a dialog only: no billing screen is opened a second time.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun premiumActivatedOpensTheProfileEditorPrefilled() {
        signedIn("0502220002")
        // Built directly, without a purchase, to test only the back button's route to the editor.
        val premium = Robolectric.buildActivity(PremiumActivatedActivity::class.java).setup().get()
        premium.findViewById<Button>(R.id.btn_back).performClick()
        val editor = follow(CompleteProfileActivity::class.java)
        assertEquals(app.getString(R.string.save), editor.findViewById<Button>(R.id.btn_save).text)
        val shown = listOf(R.id.et_first_name, R.id.et_second_name, R.id.et_address, R.id.et_job)
            .map { editor.findViewById<EditText>(it).text.toString() }
        assertEquals(listOf("Omar", "Said", "Riyadh", "Baker"), shown)
        editor.findViewById<EditText>(R.id.et_job).setText("Chef")
        editor.findViewById<Button>(R.id.btn_save).performClick()
        next(MainScreen::class.java)
        // Only the job was edited; the address proves the untouched prefilled fields were saved as
        // well.
        assertEquals("Chef", prefs.getString(Constants.byNumberJob, ""))
        assertEquals("Riyadh", prefs.getString(Constants.byNumberAddress, ""))
    }

    /** One request to the server stand-in in the app's protocol (form field j, encrypted both ways). */
    private fun ask(endpoint: String, json: JSONObject): JSONObject {
        // The endpoint is the last path segment under the server's base URL.
        val connection = URL(Server.stub.baseUrl + "api/v1/" + endpoint).openConnection() as HttpURLConnection
        // Writing a request body makes HttpURLConnection send a POST.
        connection.doOutput = true
        // URL-encoding keeps characters of the ciphertext such as "+" intact as a form value.
        connection.outputStream.use { it.write(("j=" + URLEncoder.encode(DataEncryption.encrypt(json.toString()), "UTF-8")).toByteArray()) }
        // The whole reply body is decrypted into JSON; an error status makes inputStream throw, so
        // a refused request fails the test here.
        return JSONObject(DataEncryption.decrypt(connection.inputStream.reader().readText()))
    }

    /**
     * Test-only store handed to BillingActivity: it offers the asked subscriptions in the order asked,
     * and a launched purchase flow ends in a (not yet acknowledged) purchase of the chosen one.
     */
    private class PaidStore(val listener: BillingActivity) : BillingClient() {
        /**
         * The SKUs of launched purchase flows, in launch order.
         */
        val bought = mutableListOf<String>()
        /**
         * One OK result shared by every callback.
         */
        private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        /**
         * Callbacks are posted, not called, so they run only when the test idles the main looper,
         * after the calling method has returned.
         */
        private fun onMain(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

        override fun querySkuDetailsAsync(params: SkuDetailsParams, l: SkuDetailsResponseListener) = onMain {
            // Each requested SKU becomes a minimal subscription SkuDetails with price "1", in the
            // order requested.
            l.onSkuDetailsResponse(ok, params.skusList.map { SkuDetails("""{"productId":"$it","type":"subs","price":"1"}""") })
        }
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            // Reads the one ArrayList-typed field of the params, which holds the chosen
            // SkuDetails; single() throws if the class has no such field or more than one.
            val chosen = params.javaClass.declaredFields.single { it.type == ArrayList::class.java }
                .apply { isAccessible = true }.get(params) as List<*>
            // Exactly one SKU must have been chosen, or single() throws.
            val sku = (chosen.single() as SkuDetails).sku
            bought += sku
            // The purchase token is "t-" plus the SKU, e.g. t-dalilk_yearly_package; acknowledged
            // false, so the activity may go on to call acknowledgePurchase, which answers OK.
            onMain { listener.onPurchasesUpdated(ok, mutableListOf(Purchase("""{"productId":"$sku","purchaseToken":"t-$sku","purchaseState":1,"acknowledged":false}""", ""))) }
            return ok
        }
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = onMain { l.onAcknowledgePurchaseResponse(ok) }
        /**
         * Together with the next two overrides, this reports a connected client that supports
         * every feature asked.
         */
        override fun isReady() = true
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun isFeatureSupported(feature: String) = ok
        override fun queryPurchases(skuType: String) = TODO()
        override fun consumeAsync(p: com.android.billingclient.api.ConsumeParams, l: com.android.billingclient.api.ConsumeResponseListener) = TODO()
        override fun endConnection() = Unit
        override fun launchPriceChangeConfirmationFlow(a: Activity, p: com.android.billingclient.api.PriceChangeFlowParams, l: com.android.billingclient.api.PriceChangeConfirmationListener) = TODO()
        override fun queryPurchaseHistoryAsync(skuType: String, l: com.android.billingclient.api.PurchaseHistoryResponseListener) = TODO()
        override fun queryPurchasesAsync(skuType: String, l: com.android.billingclient.api.PurchasesResponseListener) = TODO()
        override fun startConnection(l: com.android.billingclient.api.BillingClientStateListener) = TODO()
    }
}
