/*
 * Drives MainScreen under Robolectric along the path a user takes to reach it. openMainScreen
 * stores a signed-in user, taps Skip on the first screen, runs the splash, and builds MainScreen
 * from the intent the splash started. Each test then reaches a pager page through page() and acts
 * on its views, the drawer, dialogs, popups or started intents. It checks the results in two
 * places: the views themselves, and what was persisted to shared preferences (through pref()) or
 * to the local database. Most steps idle the main looper before reading views, so posted work,
 * delayed callbacks and RecyclerView layout have run first.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.material.tabs.TabLayout
import net.cydelia.dalilk.R
import net.dalrolix.world.numberbook.activities.ui.adapters.ContactsAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.fragments.ProfileSearchedFragments
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.CallHistoryFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.ContactsFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.SearchFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.newreleasefagments.SettingsFragment
import net.dalrolix.world.numberbook.activities.ui.newrelease.BlockedActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SocialMainScreen
import net.dalrolix.world.numberbook.activities.ui.services.HttpService
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.services.ServiceWorker
import net.dalrolix.world.numberbook.activities.ui.sqllite.CallHistoryModel
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.Executor

/**
 * Robolectric gives every test a fresh application, so preferences, database rows and granted
 * permissions set in one test are not seen by the next.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The order is checked by fragment class. Page 2, the search page, must be the pager's
     * starting item, not page 0.
     */
    @Test
    fun mainScreenHasItsFiveTabsInOrderAndOpensOnSearch() {
        val screen = openMainScreen().get()
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(5, tabs.tabCount)
        assertEquals(2, pager.currentItem)
        // page() throws when no fragment sits under a position's pager tag, so this line also
        // requires all five pages to be created at once.
        assertEquals(listOf(CallHistoryFragment::class, ContactsFragment::class, SearchFragment::class,
            ProfileSearchedFragments::class, SettingsFragment::class), (0..4).map { page(screen, it)::class })
        // Selecting a tab must move the pager, which shows the TabLayout is wired to the ViewPager
        // and not only drawn beside it.
        tabs.getTabAt(4)!!.select()
        assertEquals(4, pager.currentItem)
    }

    @Test
    fun callLogListsTheLookedUpCallsNewestFirstAndClearsAfterConfirming() {
        // Rows are written to the database before the screen opens, so the call-log page reads
        // them when it is created.
        val db = DatabaseHandler(app)
        db.addToCallHistory(CallHistoryModel("Ana Lee", "966501234567", "in", "01-Jan-2024 10:00:00 AM", "", "sa"))
        db.addToCallHistory(CallHistoryModel("Bob Stone", "966502222222", "out", "01-Jan-2024 11:00:00 AM", "", "sa"))
        val screen = openMainScreen().get()
        val log = page(screen, 0).view!!
        val list = log.findViewById<RecyclerView>(R.id.call_history_rv)
        // A row is name, number, the localized direction label and the time, joined by spaces. The
        // 11:00 "out" row must come before the 10:00 "in" row, which puts the newest first.
        assertEquals(listOf("Bob Stone 966502222222 ${app.getString(R.string.call_out)} 01-Jan-2024 11:00:00 AM",
            "Ana Lee 966501234567 ${app.getString(R.string.call_in)} 01-Jan-2024 10:00:00 AM"),
            (0..1).map { row -> listOf(R.id.tv_call_name, R.id.tv_call_number, R.id.tv_call_type, R.id.tv_call_time)
                .joinToString(" ") { list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(it).text } })

        // The clear button only opens a confirmation dialog; cancelling it must leave both rows in
        // the table.
        log.findViewById<View>(R.id.fab).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_cancel).performClick()
        assertEquals(2, db.getallCallHistory().size)
        log.findViewById<View>(R.id.fab).performClick()
        // Confirming must empty both the visible adapter and the stored call history.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok).performClick()
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(db.getallCallHistory().isEmpty())
    }

    @Test
    fun contactsAskForThePermissionFillOnceGrantedFilterAndSwipeToDialOrText() {
        // The third contact has a null display name. It is expected to show with an empty name,
        // not to be left out.
        phoneContacts("Ana Lee" to "966501234567", "Bob Stone" to "966502222222", null to "966503333333")
        // the call-log question was answered on an earlier run (Android drops a second request while one is open)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        val screen = openMainScreen().get()
        val contacts = page(screen, 1).view!!
        val list = contacts.findViewById<RecyclerView>(R.id.rv_contacts)
        assertEquals(1, list.adapter!!.itemCount) // the ad row only
        // Without READ_CONTACTS the page requests it. The test grants exactly what was requested
        // and feeds back an all-granted result, as the system dialog would.
        val request = shadowOf(screen).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The load that follows the grant is posted, so the looper must run before the rows are
        // read.
        idle()
        // Rows keep the provider's order, and the unnamed contact renders as an empty string.
        assertEquals(listOf("Ana Lee", "Bob Stone", ""), rows(list).map { it.first })

        val search = contacts.findViewById<SearchView>(R.id.et_search)
        // a phone runs performFiltering on the filter's own thread: the rows change only in publishResults
        ReflectionHelpers.callInstanceMethod<Any>((list.adapter as ContactsAdapter).filter, "performFiltering",
            ReflectionHelpers.ClassParameter.from(CharSequence::class.java, "bob"))
        // Running performFiltering alone must not change the list: the count stays at three
        // contacts plus the ad row.
        assertEquals(4, list.adapter!!.itemCount)
        search.setQuery("bob", false)
        // Filtering is asynchronous, so the test polls. The lowercase query still matches the
        // capitalized name.
        waitUntil { rows(list).map { it.first } == listOf("Bob Stone") }
        search.setQuery("3333", false)
        // A digit query matches against numbers, so "3333" leaves only the unnamed contact.
        waitUntil { rows(list).map { it.second } == listOf("966503333333") }
        search.setQuery("", false)
        // An empty query brings back all three contacts.
        waitUntil { rows(list).size == 3 }

        // The queue is cleared so the next started activity read below is the one each swipe
        // causes.
        shadowOf(app).clearNextStartedActivities()
        // Position 2 is the second contact, because position 0 is the ad row. A right swipe opens
        // the dialer with a plus put before the stored number.
        swipe(list, 2, toRight = true)
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+966502222222", dial.dataString)
        // A left swipe on position 1, the first contact, opens the SMS composer with the same
        // plus-prefixed number in the "address" extra.
        swipe(list, 1, toRight = false)
        val sms = shadowOf(app).nextStartedActivity
        assertEquals("vnd.android-dir/mms-sms", sms.type)
        assertEquals("+966501234567", sms.getStringExtra("address"))
    }

    @Test
    fun contactRowMenuOpensWhatsAppAndBlocksThenUnblocks() {
        // The chat app's conversation activity is registered with a VIEW/https filter, so an
        // intent aimed at that package resolves in the test.
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Conversation")
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsapp,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        phoneContacts("Ana Lee" to "966501234567")
        // Both contact permissions are granted up front, so the list fills at creation without a
        // permission round trip.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val screen = openMainScreen().get()
        val list = page(screen, 1).view!!.findViewById<RecyclerView>(R.id.rv_contacts)
        // Position 1 is the only contact; position 0 is the ad row.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView

        shadowOf(app).clearNextStartedActivities()
        chooseFromRowMenu(row, app.getString(R.string.whatsapp))
        val chat = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", chat.`package`)
        // The chat link carries the plus-prefixed number and an empty text parameter.
        assertEquals("https://api.whatsapp.com/send?phone=+966501234567&text=", chat.dataString)

        // Block stores the number without the plus in the table that getall() reads. The same row
        // menu then offers unblock, which removes the number again.
        chooseFromRowMenu(row, app.getString(R.string.block))
        assertEquals(listOf("966501234567"), DatabaseHandler(app).getall().map { it.phoneNumber })
        chooseFromRowMenu(row, app.getString(R.string.unblock))
        assertTrue(DatabaseHandler(app).getall().isEmpty())
    }

    @Test
    fun everyContactGetsARowBetweenTheAdRows() {
        // Seventeen contacts, "Name 0" to "Name 16", each with a distinct number from its index.
        phoneContacts(*Array(17) { "Name $it" to "96650000${1000 + it}" })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val screen = openMainScreen().get()
        val list = page(screen, 1).view!!.findViewById<RecyclerView>(R.id.rv_contacts)
        // Ads sit at position 0 and after every eight contacts. That gives 0, 9 and 18, so the
        // last contact lands at position 19.
        assertEquals(17 + 3, list.adapter!!.itemCount) // ads at 0, 9 and 18
        // findViewHolderForAdapterPosition only returns attached holders, so the list is scrolled
        // and laid out before position 19 is read.
        list.scrollToPosition(19)
        idle()
        assertEquals("Name 16", list.findViewHolderForAdapterPosition(19)!!.itemView.findViewById<TextView>(R.id.tv_cont_name).text)
    }

    @Test
    fun settingsAreStoredAndTheOverlayReadsThePosition() {
        val controller = openMainScreen()
        val settings = page(controller.get(), 4).view!!
        // Turning the incoming switch off stores "false" as a string at the click, while the
        // outgoing flag keeps its "true" default.
        settings.findViewById<Switch>(R.id.settings_allow_icoming).performClick()
        assertEquals("false", pref(Constants.isIncomingAllowed))
        assertEquals("true", pref(Constants.isoutgoingAllowed))
        settings.findViewById<RadioButton>(R.id.bottom).performClick()
        // The position is asserted only after the screen is paused and stopped, unlike the switch,
        // which is checked right after its click.
        controller.pause().stop()
        assertEquals("bottom", pref(Constants.toastPosition))

        // With overlay permission, ResultsService builds its window params on create. The stored
        // "bottom" must become bottom gravity centred horizontally.
        ShadowSettings.setCanDrawOverlays(true)
        val overlay = Robolectric.buildService(ResultsService::class.java).create().get()
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, overlay.params!!.gravity)
    }

    @Test
    fun choosingArabicStoresItAndRestartsTheMainScreenInThatLocale() {
        // Both lookups are stored as off before launch, so the screen reads them at creation.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.isIncomingAllowed, "false")
        MyPreferenceManager.saveToSharedPreferences(app, Constants.isoutgoingAllowed, "false")
        val screen = openMainScreen().get()
        shadowOf(app).clearNextStartedActivities()
        // The language radio is clicked only after the queue is cleared, so the restart it causes
        // is the next started activity.
        page(screen, 4).view!!.findViewById<RadioButton>(R.id.ar).performClick()
        assertEquals("ar", pref(Constants.lang))
        // The Arabic choice starts MainScreen again. The new screen's configuration must carry the
        // Arabic locale and right-to-left direction.
        val again = follow(MainScreen::class.java)
        assertEquals("ar", again.resources.configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.resources.configuration.layoutDirection)
        // shown as chosen, also with both lookups off
        assertTrue(page(again, 4).view!!.findViewById<RadioButton>(R.id.ar).isChecked)
        assertEquals(listOf("الرئيسية", "التعرف على المكالمات الواردة", View.LAYOUT_DIRECTION_RTL), shown(again))
        // Choosing English restarts once more, with the English title and switch label and
        // left-to-right direction.
        page(again, 4).view!!.findViewById<RadioButton>(R.id.en).performClick()
        assertEquals(listOf("Home", "Identify incoming calls", View.LAYOUT_DIRECTION_LTR), shown(follow(MainScreen::class.java)))
    }

    /** MainScreen's title, the Settings tab's first switch and the screen's layout direction. */
    private fun shown(screen: MainScreen) = listOf(screen.findViewById<TextView>(R.id.toolbar_title).text.toString(),
        page(screen, 4).view!!.findViewById<Switch>(R.id.settings_allow_icoming).text.toString(), screen.window.decorView.layoutDirection)

    @Test
    fun drawerItemsStartWhatTheirCodeSays() {
        val screen = openMainScreen().get()
        shadowOf(app).clearNextStartedActivities()
        // Drawer position 1 opens the user's own profile showing the stored name. Its edit link
        // sends "1" as the edit flag, together with the name.
        drawerItem(screen, 1)
        val profile = follow(NormalUserProfile::class.java)
        assertEquals("Ana Lee", profile.findViewById<TextView>(R.id.tv_name).text)
        profile.findViewById<View>(R.id.tv_edit_profile).performClick()
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(CompleteProfileActivity::class.java.name, edit.component!!.className)
        assertEquals("1", edit.getStringExtra("edit"))
        assertEquals("Ana Lee", edit.getStringExtra("name"))

        // Positions 3 to 7 start, in turn: billing, a share chooser, the store's market link, the
        // blocked list and a support email.
        drawerItem(screen, 3)
        assertEquals(BillingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        drawerItem(screen, 4)
        // Share is wrapped in a chooser, so the text is read from the intent inside EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=net.cydelia.dalilk", share.getStringExtra(Intent.EXTRA_TEXT))
        drawerItem(screen, 5)
        assertEquals("market://details?id=net.cydelia.dalilk", shadowOf(app).nextStartedActivity.dataString)
        drawerItem(screen, 6)
        assertEquals(BlockedActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        drawerItem(screen, 7)
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("team@support.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("dalilk support", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // Position 2 is checked last because, besides starting the social screen, it finishes the
        // main screen.
        drawerItem(screen, 2)
        assertEquals(SocialMainScreen::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aPremiumUserGetsNoPointsAndTheAlreadyPremiumDialog() {
        // The "2" pack type overrides the default user's "1". Points and the earn button are then
        // hidden in the drawer header.
        val screen = openMainScreen(packType = "2").get()
        val header = drawerHeader(screen)
        assertEquals(View.GONE, header.findViewById<View>(R.id.points_count).visibility)
        assertEquals(View.GONE, header.findViewById<View>(R.id.earn_point).visibility)
        shadowOf(app).clearNextStartedActivities()
        drawerItem(screen, 3)
        // For this user the billing item shows an alert instead of starting billing. Its positive
        // button opens the store's subscriptions page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun aRewardedAdEarnsAPoint() {
        // The balance is stored as the string "4" before launch. One rewarded ad must raise it to
        // "5", shown in the header text and at the end of the dialog text.
        MyPreferenceManager.saveToSharedPreferences(app, Constants.points, "4")
        val screen = openMainScreen().get()
        // The drawer is opened so its header holder is bound and its texts are set before they are
        // read.
        screen.findViewById<DrawerLayout>(R.id.DrawerLayout).openDrawer(GravityCompat.START)
        idle()
        val header = drawerHeader(screen)
        assertEquals(app.getString(R.string.your_balance_is) + " 4", header.findViewById<TextView>(R.id.points_count).text)
        header.findViewById<Button>(R.id.earn_point).performClick()
        idle()
        assertEquals("5", pref(Constants.points))
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.your_balance_is).text.endsWith(" 5"))
        // After the reward, the wait label is shown in the header.
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.tv_wait).visibility)
    }

    @Test
    fun firstRunAsksForAutoStartAndEnqueuesTheServiceWakeWorkOnce() {
        val first = openMainScreen().get()
        // The latest dialog on a first run must be the auto-start prompt.
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.auto_start_message), ask.findViewById<TextView>(android.R.id.message).text)
        // single() throws unless exactly one work item sits under the "service_wake" name. It must
        // be enqueued and tagged with the worker's class name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("service_wake").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(work.tags.contains(ServiceWorker::class.java.name))
        first.finish()

        // A second launch runs the same way: first screen, splash, then MainScreen. idle(3)
        // advances the looper three seconds before the splash's started intent is taken.
        launch()
        follow(MainActivity::class.java)
        idle(3)
        follow(MainScreen::class.java)
        // The latest dialog is still the first run's, so the second launch shows no new prompt.
        assertSame(ask, ShadowDialog.getLatestDialog())
        // The same work id means the unique work was kept, not replaced, when MainScreen ran
        // again.
        assertEquals(work.id, WorkManager.getInstance(app).getWorkInfosForUniqueWork("service_wake").get().single().id)
    }

    @Test
    fun serviceWorkerWakesHttpServiceWhichStopsAtOnce() {
        openMainScreen()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("service_wake").get().single()
        // The direct executor runs tasks inline, so anything doWork starts is visible when it
        // returns.
        val direct = Executor { it.run() }
        // WorkerParameters are built from the enqueued work's id and tags. The progress and
        // foreground updaters throw, so the test fails if the worker uses either.
        val params = WorkerParameters(work.id, Data.EMPTY, work.tags, WorkerParameters.RuntimeExtras(), 0, 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() })
        // The default factory creates the worker by class name, as WorkManager does when it runs
        // the job.
        val worker = WorkerFactory.getDefaultWorkerFactory()
            .createWorkerWithDefaultFallback(app, ServiceWorker::class.java.name, params) as Worker
        shadowOf(app).clearStartedServices()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val wake = shadowOf(app).nextStartedService
        assertEquals(HttpService::class.java.name, wake.component!!.className)
        // The service intent the worker started is replayed into HttpService, which must stop
        // itself during its first start command.
        val service = Robolectric.buildService(HttpService::class.java, wake).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun leavingANormalResultAsAFreeUserShowsAnInterstitial() {
        // Both users are signed up with the server. The searcher's pack type "1" is the free user
        // this test needs.
        val bob = signUp("966502222222", "Bob Stone")
        val me = signUp("966501234567", "Ana Lee")
        assertEquals("1", me.packType)
        online()
        val screen = openMainScreen(me).get()
        shadowOf(app).clearNextStartedActivities()
        val search = page(screen, 2).view!!
        search.findViewById<EditText>(R.id.et_search_number).setText(bob.phone)
        search.findViewById<Button>(R.id.btn_search_number).performClick()
        // The search reaches the server, so the test polls until the result screen is started.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        follow(NewResultActivity::class.java).onBackPressed()
        val back = shadowOf(app).nextStartedActivity
        assertEquals(MainScreen::class.java.name, back.component!!.className)
        // The screen is only created and started here, so the interstitial loaded at creation can
        // be captured before resume shows it.
        val again = Robolectric.buildActivity(MainScreen::class.java, back).create().start()
        val loading = again.get().mInterstitialAd!!
        again.resume().visible()
        idle()
        assertFalse(loading.isLoaded) // shown
        assertNotSame(loading, again.get().mInterstitialAd) // and the next one loading
    }

    @Test
    fun comingBackFromANameSearchShowsTheInterstitialLoadedMeanwhile() {
        val controller = openMainScreen()
        // Idling lets the interstitial load before the name-search screen is opened.
        idle()
        val loaded = controller.get().mInterstitialAd!!
        assertTrue(loaded.isLoaded)
        // The name-result screen gets an empty JSON array as its data, plus a country code and
        // name, and is backed out of at once.
        Robolectric.buildActivity(SearchByNameResult::class.java, Intent().putExtra("data", "[]")
            .putExtra("ccode", "966").putExtra("cname", "SA")).setup().get().onBackPressed()
        // Pause then resume is how returning from that screen reaches MainScreen, and it is what
        // must show the loaded ad.
        controller.pause().resume()
        idle()
        assertFalse(loaded.isLoaded) // shown
    }

    @Test
    fun backClearsTheSearchStateAndGoesHome() {
        val screen = openMainScreen().get()
        val keys = listOf(Constants.latestSearch, Constants.lastNameByName, Constants.latestCodeByName, Constants.latestCode, Constants.lastName)
        // All five search keys are set to "x" so clearing each one is visible.
        keys.forEach { MyPreferenceManager.saveToSharedPreferences(app, it, "x") }
        shadowOf(app).clearNextStartedActivities()
        screen.onBackPressed()
        // Back must reset every key to the empty string.
        assertEquals(List(5) { "" }, keys.map { pref(it) })
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        // Back sends the user to the home screen without finishing MainScreen.
        assertFalse(screen.isFinishing)
    }

    // --- the program's own way to the main screen, and small helpers ---

    /** Signed in as [user], first launch: the slides' Skip, the splash, then the main screen it opens. */
    private fun openMainScreen(user: SignedIn = SignedIn("41", "tok41", "966501234567", "Ana Lee", "1"),
                               packType: String = user.packType): ActivityController<MainScreen> {
        // The user is stored with packType, which defaults to the user's own, so a test can change
        // only the pack type.
        storeSignedIn(SignedIn(user.id, user.token, user.phone, user.name, packType))
        launch().findViewById<Button>(R.id.btn_skip).performClick()
        follow(MainActivity::class.java)
        idle(3)
        // The splash's intent is checked to target MainScreen and is reused as is, so any extras
        // it carries reach the built screen.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainScreen::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainScreen::class.java, intent).setup()
    }

    /**
     * idleFor advances the simulated clock and runs every message due within it; one second by
     * default.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun pref(key: String) = MyPreferenceManager.getFromSharedPreferences(app, key)

    /**
     * "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its pages.
     */
    private fun page(screen: MainScreen, position: Int): Fragment =
        screen.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$position")!!

    /** Name and number of each contact row shown (ad rows left out). */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
        .filter { it.findViewById<TextView>(R.id.tv_cont_name) != null }
        .map { it.findViewById<TextView>(R.id.tv_cont_name).text.toString() to it.findViewById<TextView>(R.id.tv_cont_num).text.toString() }

    /** The phone's contacts as the contacts provider serves Phone rows (number, contact id, display name). */
    private fun phoneContacts(vararg contacts: Pair<String?, String>) {
        // An in-memory database holds the rows the fake provider returns.
        val db = SQLiteDatabase.create(null)
        // data1, contact_id and display_name are the column names behind Phone.NUMBER, CONTACT_ID
        // and DISPLAY_NAME.
        db.execSQL("CREATE TABLE phones (data1 TEXT, contact_id INTEGER, display_name TEXT)")
        // Contact ids start at 1 in argument order, and a null name is stored as NULL.
        contacts.forEachIndexed { i, (name, number) -> db.execSQL("INSERT INTO phones VALUES (?, ?, ?)", arrayOf(number, i + 1, name)) }
        // The provider answers only the Phone content URI and returns every row in insert order,
        // ignoring selection, arguments and sort order. Any other URI gets null.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? =
                if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) db.query("phones", projection, null, null, null, null, null) else null
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
    }

    /** A finger drawn across most of the row at [position], as ItemTouchHelper reads it. */
    private fun swipe(list: RecyclerView, position: Int, toRight: Boolean) {
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // row.top is relative to the list, so y is the row's middle in the list's own coordinates.
        val y = row.top + row.height / 2f
        // The gesture starts and ends 2 px inside the list's edges, so it spans nearly the whole
        // width and passes ItemTouchHelper's swipe threshold.
        val (from, to) = if (toRight) 2f to list.width - 2f else list.width - 2f to 2f
        // Each event is 10 ms after the last, so the gesture has a finite velocity.
        var time = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            list.dispatchTouchEvent(event)
            event.recycle()
            time += 10
        }
        touch(MotionEvent.ACTION_DOWN, from)
        // Ten evenly spaced moves. For a 1000 px list swiped right, step 1 is at 2 + 996 × 1 / 10
        // = 101.6.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10)
        touch(MotionEvent.ACTION_UP, to)
        // Two seconds of looper time let ItemTouchHelper finish its settle animation, after which
        // it reports the swipe.
        idle(2)
    }

    /** Opens the row's menu and picks [title] in the popup list. */
    private fun chooseFromRowMenu(row: View, title: String) {
        row.findViewById<View>(R.id.img_menu).performClick()
        idle()
        // The popup's content is searched for its ListView, since the list may be nested inside
        // other views.
        val list = listIn(shadowOf(app).latestPopupWindow.contentView)!!
        // first() throws when no item has the title, which fails the test with the menu unchanged.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(null, position, 0)
        idle()
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private fun listIn(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }

    private fun drawerItem(screen: MainScreen, position: Int) {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The holder exists only once the row is laid out, hence the scroll and idle before the
        // click.
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun drawerHeader(screen: MainScreen): View {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(0)
        idle()
        // Position 0 of the drawer list is the header holding the points views.
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }
}
