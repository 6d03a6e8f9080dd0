/*
 * Robolectric tests that drive the app's search flow from the home screen to its result screens.
 * Before each test, three users are registered through the app's own request calls, and the last
 * of them becomes the signed-in session. Each test then opens MainScreen and searches by number,
 * by name or from the history tab. It follows every started intent into the next screen and checks
 * the shown texts, the blocked and history tables of DatabaseHandler, toasts, popup menus and the
 * log. The tests share the application's started-activity queue: show() and started() each pop one
 * intent, so every launch must be taken in order before the next is checked.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.ContactsContract
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.google.android.material.tabs.TabLayout
import net.cydelia.dalilk.R
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newrelease.BlockedActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The Robolectric runner provides the application, shadows and main looper that every helper below
 * reaches through app.
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * A user on the default package "1", whose number search is expected to open
     * NewResultActivity.
     */
    private val normal = Person("966512340002", "Nabil Normalson")
    /**
     * Package "2" makes register() also send newUpgrade, and the test expects searching this user
     * to open newSpecialUserSearchResult instead of the plain result.
     */
    private val premium = Person("966512340003", "Perla Premiumova", "2")

    @Before
    fun signIn() {
        // The bare read of Server.stub matters only for what evaluating it does; register() later
        // reads its sentSms.
        Server.stub
        // Wi-Fi is reported connected before the first registration request is sent.
        online()
        register(normal)
        register(premium)
        // The searcher is registered last, so its id, token and package become the session stored
        // below.
        val me = register(Person("966512340001", "Sami Searcher"))
        // The same id is saved under two keys. RTOKEN is later overwritten by
        // anEndedSessionSendsEachSearchBackToSignIn to end the session.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.byNumberId, me.id)
        MyPreferenceManager.saveToSharedPreferences(app, Constants.DATABASE_ID, me.id)
        MyPreferenceManager.saveToSharedPreferences(app, Constants.RTOKEN, me.token)
        MyPreferenceManager.saveToSharedPreferences(app, Constants.PACKAGE_ID, me.pack)
        MyPreferenceManager.saveToSharedPreferences(app, Constants.LOGGED, "true")
    }

    @Test
    fun numberSearchOpensTheNormalOrThePremiumResultWithTheOtherUsersData() {
        val main = mainScreen()
        // A local form is typed: "0512340002" must resolve to the stored "966512340002", which the
        // next assertion checks on the result screen.
        searchNumber(main, "0512340002")
        val result = show(NewResultActivity::class.java)
        assertEquals(normal.phone, result.text(R.id.tvSearchdumber))
        // rows() drops ad rows, so exactly one named row is expected.
        assertEquals(listOf(normal.name), rows(result.findViewById(R.id.result_rv), R.id.tv_result_name))

        // The premium user is searched by the full international number, which opens the card
        // screen.
        searchNumber(main, premium.phone)
        val card = show(newSpecialUserSearchResult::class.java)
        // Besides the name and number, the card shows the profile fields sent by completeProfile
        // in register() and the country code "SA".
        assertEquals(
            listOf(premium.name, premium.phone, "SA", "Riyadh", "Acme", "Engineer", "p@example.org", "Hello"),
            listOf(R.id.tv_name, R.id.tv_mobile, R.id.tv_country, R.id.tv_address, R.id.tv_company, R.id.tv_job,
                R.id.tv_email, R.id.tv_desc).map { card.text(it) })
        // both searches are kept in the history table
        assertEquals(listOf(normal.name, premium.name), DatabaseHandler(app).getallContactsSearched().map { it.name })
        // Neither the searched number, the profile email nor the session token may appear in any
        // log line.
        assertNotLogged(normal.phone, "p@example.org")
    }

    @Test
    fun nameSearchShowsEveryMatchAroundTheAdRowsAndARowSearchesItsNumber() {
        // Ten users are created for it = 10..19. For it = 10 the phone is "966512340110" and the
        // name is "Wadia Quoxley"; for it = 19 they are "966512340119" and "Wadij Quoxley".
        val matches = (10..19).map { register(Person("9665123401$it", "Wadi${'a' + it - 10} Quoxley")) }
        val main = mainScreen()
        // This switches to the name tab; idle() lets the fragment change settle before the name
        // field is looked up.
        main.findViewById<Button>(R.id.search_by_name).performClick()
        idle()
        // The query is lowercase while the surnames are capitalised, yet all ten are expected
        // below, so the match must ignore case.
        main.findViewById<EditText>(R.id.et_search_name).setText("quoxley")
        main.findViewById<Button>(R.id.btn_search_name).performClick()
        waitForActivity()
        val list = show(SearchByNameResult::class.java)
        // The list screen echoes the query text, not a match count.
        assertEquals("quoxley", list.text(R.id.searchedNumber))
        val rv = list.findViewById<RecyclerView>(R.id.result_rv)
        // The matches are expected in registration order, with the ad rows between them skipped by
        // rows().
        assertEquals(matches.map { it.name }, rows(rv, R.id.tv_name))

        // Tapping a match searches that user's number and starts NewResultActivity with it.
        row(rv, R.id.tv_name, matches[9].name).performClick()
        waitForActivity()
        val result = show(NewResultActivity::class.java)
        assertEquals(matches[9].phone, result.text(R.id.tvSearchdumber))
        assertNotLogged(matches[0].name, matches[9].phone)

        // CALL_PHONE is granted before the call item is chosen, so the expected dial intent is
        // what gets started.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE)
        val menu = row(rv, R.id.tv_name, matches[0].name).findViewById<View>(R.id.popupMenu)
        choose(menu, R.string.item_menu_call)
        // The stored digits gain a leading plus, for example "tel:+966512340110".
        assertEquals("tel:+${matches[0].phone}", started().dataString)
        choose(menu, R.string.item_menu_sms)
        assertEquals("+${matches[0].phone}", started().getStringExtra("address"))
        // The contacts permissions are granted before the add-to-contacts item, which must start
        // an ACTION_INSERT intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS)
        choose(menu, R.string.item_menu_add_to_contacts)
        val insert = started()
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("+${matches[0].phone}", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }

    @Test
    fun bothResultScreensBlockAndUnblockAndStartTheirActions() {
        val main = mainScreen()
        val db = DatabaseHandler(app)
        searchNumber(main, normal.phone)
        val result = show(NewResultActivity::class.java)
        val icon = result.findViewById<ImageView>(R.id.img_new_block)
        // The first tap inserts the number into the blocked table and switches the icon to
        // ic_gray_bloc. The second tap removes it and restores ic_block_3.
        icon.performClick()
        assertEquals(listOf(normal.phone), db.getall().map { it.phoneNumber })
        assertEquals(R.drawable.ic_gray_bloc, shadowOf(icon.drawable).createdFromResId)
        icon.performClick()
        assertEquals(0, db.getall().size)
        assertEquals(R.drawable.ic_block_3, shadowOf(icon.drawable).createdFromResId)
        assertActions(result, normal.phone)

        searchNumber(main, premium.phone)
        val card = show(newSpecialUserSearchResult::class.java)
        val button = card.findViewById<Button>(R.id.btn_block)
        // The card's button toggles between the block and unblock labels as the table changes.
        button.performClick()
        assertEquals(listOf(premium.phone), db.getall().map { it.phoneNumber })
        assertEquals(app.getString(R.string.unblock_this_user), button.text)
        // The card's block icon and its button share one blocked state: unblocking through the
        // icon also relabels the button.
        card.findViewById<View>(R.id.img_new_block).performClick()
        assertEquals(0, db.getall().size)
        assertEquals(app.getString(R.string.block_this_user), button.text)
        assertActions(card, premium.phone)
        // The email row sends ACTION_SEND with the profile's address as the only EXTRA_EMAIL
        // entry.
        card.findViewById<View>(R.id.email_cont).performClick()
        val mail = started()
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("p@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun historyTabSearchesAgainAndItsMenuAndButtonEditTheList() {
        val main = mainScreen()
        searchNumber(main, normal.phone)
        show(NewResultActivity::class.java)
        searchNumber(main, premium.phone)
        // Going back from the premium card starts MainScreen again, which the next line checks by
        // class name.
        show(newSpecialUserSearchResult::class.java).onBackPressed()
        assertEquals(MainScreen::class.java.name, started().component!!.className)
        // A fresh MainScreen is built, so its history tab reads the table as it now is.
        val home = mainScreen()
        // Tab index 3 is the history list in this layout.
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)!!.select()
        idle()
        val rv = home.findViewById<RecyclerView>(R.id.searched_rv)
        // The history is listed newest first: the premium search comes before the normal one.
        assertEquals(listOf(premium.name, normal.name), rows(rv, R.id.tv_blocked_name))

        // Tapping a history row repeats the search for that row's number.
        row(rv, R.id.tv_blocked_name, normal.name).performClick()
        waitForActivity()
        assertEquals(normal.phone, show(NewResultActivity::class.java).text(R.id.tvSearchdumber))
        assertNotLogged(normal.phone, normal.name)

        val db = DatabaseHandler(app)
        val menu = row(rv, R.id.tv_blocked_name, premium.name).findViewById<View>(R.id.img_searched_icon_menu)
        choose(menu, R.string.item_menu_call)
        assertEquals("tel:+${premium.phone}", started().dataString)
        choose(menu, R.string.item_menu_sms)
        assertEquals("+${premium.phone}", started().getStringExtra("address"))
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS)
        choose(menu, R.string.item_menu_add_to_contacts)
        assertEquals("+${premium.phone}", started().getStringExtra(ContactsContract.Intents.Insert.PHONE))
        // Block and unblock from the history menu write the same table that getall() reads.
        choose(menu, R.string.block)
        assertEquals(listOf(premium.phone), db.getall().map { it.phoneNumber })
        choose(menu, R.string.unblock)
        assertEquals(0, db.getall().size)
        // Remove takes the row only off the shown list. Both searches stay in the table, as the
        // following assertion shows.
        choose(menu, R.string.item_menu_remove)
        assertEquals(listOf(normal.name), rows(rv, R.id.tv_blocked_name))
        assertEquals(2, db.getallContactsSearched().size)

        (rv.parent as View).findViewById<View>(R.id.fab).performClick()
        // Confirming the dialog opened by the fab clears both the shown list and the history
        // table.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok).performClick()
        assertEquals(emptyList<String>(), rows(rv, R.id.tv_blocked_name))
        assertEquals(0, db.getallContactsSearched().size)
    }

    @Test
    fun historyShowsEveryEntryAroundItsAdRows() {
        val db = DatabaseHandler(app)
        // the oldest was a number whose first match had no name
        val names = listOf("") + (2..17).map { "Entry $it" }
        // Phones run from "96650001000" (i = 0) to "96650001016" (i = 16). Added in this order,
        // they are expected reversed, empty name last.
        names.forEachIndexed { i, name -> db.addSearched(UserModel(name, "9665000${1000 + i}", "", "966", "sa")) }
        val home = mainScreen()
        assertEquals(names.reversed(), rows(home.findViewById(R.id.searched_rv), R.id.tv_blocked_name))
    }

    @Test
    fun theDrawersBlockedItemListsTheBlockedNumbersAndUnblocksOne() {
        val db = DatabaseHandler(app)
        // A number blocked directly, with an empty name, comes first in the blocked list.
        db.addContact(UserModel("", "966512349999", "", "966", "sa"))
        val main = mainScreen()
        searchNumber(main, normal.phone)
        show(NewResultActivity::class.java).findViewById<View>(R.id.img_new_block).performClick()
        searchNumber(main, premium.phone)
        show(newSpecialUserSearchResult::class.java).findViewById<View>(R.id.btn_block).performClick()

        // The blocked-numbers entry is found by its text among the drawer rows.
        row(main.findViewById(R.id.recyclerView), R.id.tv_nav_drawer, app.getString(R.string.blocked_numbers)).performClick()
        val blocked = show(BlockedActivity::class.java)
        val rv = blocked.findViewById<RecyclerView>(R.id.blocked_rv)
        // Blocked numbers are listed in insertion order: the direct entry first, then the two
        // blocked from result screens.
        assertEquals(listOf("966512349999", normal.phone, premium.phone), rows(rv, R.id.tv_blocked_number))
        // the premium result screen stores the name as the search hands it on, ["Perla Premiumova"]
        assertEquals(listOf("", normal.name, premium.name), rows(rv, R.id.tv_blocked_name))
        // tv_custom shows the initials of each name, so "Nabil Normalson" gives "NN" and the empty
        // name gives "".
        assertEquals(listOf("", "NN", "PP"), rows(rv, R.id.tv_custom))
        // a second tap before the list is laid out again does nothing
        row(rv, R.id.tv_blocked_number, normal.phone).findViewById<View>(R.id.btn_unblock).apply { performClick(); performClick() }
        // The unblocked number leaves both the list and the table.
        assertEquals(listOf("966512349999", premium.phone), rows(rv, R.id.tv_blocked_number))
        assertEquals(listOf("966512349999", premium.phone), db.getall().map { it.phoneNumber })
        assertEquals(app.getString(R.string.unblocked), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyInputIsRefusedAndUnknownNumbersAndNamesShowNoDataFound() {
        val main = mainScreen()
        // tapping the tab already shown keeps its page
        val page = main.supportFragmentManager.findFragmentById(R.id.main_frame_layout_search)
        // The number tab is tapped twice while already selected; afterwards the fragment must be
        // the same instance.
        repeat(2) { main.findViewById<Button>(R.id.search_by_number).performClick() }
        idle()
        assertSame(page, main.supportFragmentManager.findFragmentById(R.id.main_frame_layout_search))
        // A blank number shows num_missed at once. searchNumber() does not wait, because the input
        // is blank.
        searchNumber(main, " ")
        assertEquals(app.getString(R.string.num_missed), ShadowToast.getTextOfLatestToast())
        // A number no user has ends with a no_data_found toast rather than a started screen.
        searchNumber(main, "0599999999")
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_data_found) }

        main.findViewById<Button>(R.id.search_by_name).performClick()
        idle()
        // An empty name field shows name_missed.
        main.findViewById<Button>(R.id.btn_search_name).performClick()
        assertEquals(app.getString(R.string.name_missed), ShadowToast.getTextOfLatestToast())
        // Resetting here clears the earlier no_data_found toast from the number search, which
        // would otherwise satisfy the wait below immediately.
        ShadowToast.reset()
        main.findViewById<EditText>(R.id.et_search_name).setText("Nobody Xyzzy")
        main.findViewById<Button>(R.id.btn_search_name).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_data_found) }
        // None of these searches may have started a screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anOfflineHistorySearchSaysSoAndLeavesNoWaitDialog() {
        // A history row is stored directly, so the screen has a row to tap.
        DatabaseHandler(app).addSearched(UserModel(normal.name, normal.phone, "", "966", "SA"))
        val main = mainScreen()
        // The connection drops after the screen is built, so it is the tap that meets the offline
        // state.
        online(false)
        row(main.findViewById(R.id.searched_rv), R.id.tv_blocked_name, normal.name).performClick()
        assertEquals(app.getString(R.string.check_your_connection), ShadowToast.getTextOfLatestToast())
        // The wait dialog must exist but no longer be showing.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anEndedSessionSendsEachSearchBackToSignIn() {
        DatabaseHandler(app).addSearched(UserModel(normal.name, normal.phone, "", "966", "SA"))
        val main = mainScreen()
        // Overwriting the stored token ends the session for every search path that follows.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.RTOKEN, "ended")
        // A number search with the ended session starts LoginActivity and shows login_again.
        searchNumber(main, normal.phone)
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // A history search with the ended session is sent back to sign-in the same way.
        row(main.findViewById(R.id.searched_rv), R.id.tv_blocked_name, normal.name).performClick()
        waitForActivity()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // A name search with the ended session leads to the same sign-in screen and toast.
        main.findViewById<Button>(R.id.search_by_name).performClick()
        idle()
        main.findViewById<EditText>(R.id.et_search_name).setText("Nabil")
        main.findViewById<Button>(R.id.btn_search_name).performClick()
        waitForActivity()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast())
    }

    // ---- helpers ----

    private class Person(val phone: String, val name: String, val pack: String = "1") {
        /**
         * Filled by register() from the server replies.
         */
        var id = ""
        var token = ""
    }

    /** Registers [person] on the server stand-in through the app's own sign-in calls (LoginActivity, code screen, profile). */
    private fun register(person: Person): Person {
        // The requests go through the app's BusinessController, so they use its own encryption and
        // reply parsing.
        val bc = BusinessController.getInstance(app)
        // The new userId is read from result.res of the decrypted reply.
        person.id = send({ bc.registerByPhone(app, it, this) },
            JSONObject().put("phoneNo", person.phone).put("countryId", "sa").put("countryKey", "966").put("langId", "en"))
            .getJSONObject("result").getJSONObject("res").getString("userId")
        // The code is the last four characters of the latest SMS addressed to this phone.
        val code = Server.stub.sentSms.last { it.startsWith("SMS to ${person.phone}:") }.takeLast(4)
        send({ bc.checkCode(app, it, this) }, JSONObject().put("userId", person.id).put("code", code))
        // completeProfile returns the session token. Every user gets the same job, company, email,
        // address and description.
        person.token = send({ bc.completeProfile(app, it, this) }, JSONObject().put("userId", person.id).put("fullName", person.name)
            .put("jobTitle", "Engineer").put("gender", "f").put("company", "Acme").put("email", "p@example.org")
            .put("address", "Riyadh").put("description", "Hello"))
            .getJSONObject("result").getJSONObject("res").getString("token")
        // Only a non-default package sends newUpgrade, which is what makes a user premium.
        if (person.pack != "1") {
            send({ bc.newUpgrade(app, it, this) }, JSONObject().put("userId", person.id).put("packType", person.pack).put("token", person.token))
        }
        return person
    }

    /**
     * request is called with the ApisCallback as its receiver and the encrypted body as its
     * argument, so each caller picks which BusinessController call to make.
     */
    private fun send(request: ApisCallback.(String) -> Unit, body: JSONObject): JSONObject {
        var reply: String? = null
        object : ApisCallback {
            /**
             * Only a success reply sets reply. onServerError leaves it null, and null is the
             * condition the wait below polls.
             */
            override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) { reply = responseStr }
            override fun onServerError(commandType: CommandTypes, responseStr: String) {}
        }.request(DataEncryption.encrypt(body.toString()))
        waitUntil { reply != null }
        // The reply is decrypted with the same DataEncryption before it is parsed.
        return JSONObject(DataEncryption.decrypt(reply!!))
    }

    /** The phone's Wi-Fi (Utils.haveNetworkConnection looks for a connected "WIFI" or "MOBILE"). */
    private fun online(connected: Boolean = true) {
        // The connected flag selects the reported state: CONNECTED, or DISCONNECTED when false.
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
        // The type name "WIFI" is set by reflection, since the connectivity check looks for that
        // name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
    }

    private fun mainScreen(): MainScreen {
        // The screen is set up and made visible, so its views can be clicked and laid out.
        val main = Robolectric.buildActivity(MainScreen::class.java).setup().visible().get()
        idle()
        // Launches made while the screen started are dropped, so only intents caused by the test
        // remain in the queue.
        shadowOf(app).clearNextStartedActivities()
        return main
    }

    private fun searchNumber(main: Activity, number: String) {
        // The toast count is taken first, so the wait ends on either a started screen or a toast
        // shown after this point.
        val toasts = ShadowToast.shownToastCount()
        main.findViewById<EditText>(R.id.et_search_number).setText(number)
        main.findViewById<Button>(R.id.btn_search_number).performClick()
        if (number.isNotBlank()) waitUntil { shadowOf(app).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts }
    }

    /**
     * This only peeks; the intent stays queued for show() or started().
     */
    private fun waitForActivity() = waitUntil { shadowOf(app).peekNextStartedActivity() != null }

    /** Like follow(), but the screen is also shown, so its rows can lay out and open popup menus. */
    private fun <T : Activity> show(type: Class<T>): T {
        // This pops the next started intent. A launch of any other screen fails the check with
        // both names in the message.
        val intent: Intent? = shadowOf(app).nextStartedActivity
        check(intent?.component?.className == type.name) { "started $intent, not ${type.name}" }
        // The screen is built from the very intent that was started, so it receives the extras the
        // search passed on.
        return Robolectric.buildActivity(type, intent).setup().visible().get().also { idle() }
    }

    /**
     * This pops the next started intent, so each call consumes exactly one launch.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /** No log line carries the session token or any of [data]. */
    private fun assertNotLogged(vararg data: String) {
        // The token is read when the assertion runs, so it is the current session value.
        val token = MyPreferenceManager.getFromSharedPreferences(app, Constants.RTOKEN)
        // Any matching log message is listed in the failure, and an empty list is expected.
        assertEquals(emptyList<String>(), ShadowLog.getLogs().mapNotNull { it.msg }.filter { m -> (listOf(token) + data).any { it in m } })
    }

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun layOut(rv: RecyclerView) {
        idle()
        // A 1080 by 20000 pixel layout is tall enough for every row to get a view holder. Without
        // it, findViewHolderForAdapterPosition returns null for rows outside the laid-out area and
        // the !! would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
    }

    /** The text of [id] in every row the list shows, top to bottom (ad rows have none). */
    private fun rows(rv: RecyclerView, id: Int): List<String> {
        layOut(rv)
        // mapNotNull drops rows whose layout lacks [id], which is how the ad rows are skipped.
        return (0 until rv.adapter!!.itemCount).mapNotNull {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id)?.text?.toString()
        }
    }

    private fun row(rv: RecyclerView, id: Int, text: String): View {
        layOut(rv)
        // first throws if no row shows [text] in [id].
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(id)?.text?.toString() == text }
    }

    /** Opens the row's popup menu with [anchor] and taps the item titled [title]. */
    private fun choose(anchor: View, title: Int) {
        anchor.performClick()
        idle()
        // The popup's content is read as a ListView whose adapter items are MenuItems.
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // Items are matched by their resolved string title, not by menu id.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == app.getString(title) }
        // Clicking by position runs the popup's item listener just like a tap would.
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    /** Dial, SMS, WhatsApp and add-contact of a result screen, each with [number]. */
    private fun assertActions(screen: Activity, number: String) {
        screen.findViewById<View>(R.id.img_new_call).performClick()
        assertEquals("tel:+$number", started().dataString)
        screen.findViewById<View>(R.id.img_new_message).performClick()
        assertEquals("+$number", started().getStringExtra("address"))
        // The expected chat intent is built here and registered with the package manager, so it
        // resolves when the icon is tapped.
        val whatsApp = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+$number&text=")).setPackage("com.whatsapp")
        shadowOf(app.packageManager).addResolveInfoForIntent(whatsApp,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply {
                packageName = "com.whatsapp"; name = "com.whatsapp.Send"; applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" }
            } })
        screen.findViewById<View>(R.id.img_new_whatsapp).performClick()
        val chat = started()
        // The started intent must target the chat package and carry the same URI built above.
        assertEquals("com.whatsapp", chat.`package`)
        assertEquals(whatsApp.data, chat.data)
        screen.findViewById<View>(R.id.img_new_add).performClick()
        val insert = started()
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("+$number", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }
}
