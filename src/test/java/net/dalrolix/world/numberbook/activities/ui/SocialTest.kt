/*
 * Exercises the social part of the app under Robolectric against Server.stub. Users are signed up
 * with fresh numbers, and posts and comments are created with the same encrypted requests
 * BusinessController sends. The test then drives the feed, a user's posts, a single post, the
 * share form and the saved list through their views. Server state is read back with getPosts and
 * getComments, and checks on posts filter by the author's id because other tests post to the same
 * server. Tasks posted to the main looper run only when a helper idles it, and settle runs after
 * each test so replies still in flight land there.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.google.android.material.tabs.TabLayout
import net.cydelia.dalilk.R
import net.dalrolix.world.numberbook.activities.ui.adapters.SocialViewPager
import net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters.PostsAdapter
import net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters.ProfileAdaoter
import net.dalrolix.world.numberbook.activities.ui.adapters.socialadapters.UserProfileAdapter
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment.PostsFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment.ProfileFragment
import net.dalrolix.world.numberbook.activities.ui.fragments.socialfragment.SavedFragment
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.ShareDetailsActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SinglePostActivity
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SocialMainScreen
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.UsersProfile
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SocialTest {

    @Test
    fun drawerSocialShowsTheThreeTabsPullToRefreshRebuildsThemAndBackOpensTheMainScreen() {
        // A new user's social screen has three tabs over a SocialViewPager, and the first page is
        // the feed.
        val social = openSocial(newUser("Ana Lee"))
        assertEquals(3, social.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        val pager = social.findViewById<ViewPager>(R.id.viewPager)
        assertTrue(pager.adapter is SocialViewPager)
        assertTrue(page(social, 0) is PostsFragment)
        // Moving to the last page makes the pager create the other two fragments, which page then
        // finds by tag.
        pager.currentItem = 2
        idle()
        assertTrue(page(social, 1) is ProfileFragment)
        assertTrue(page(social, 2) is SavedFragment)

        val before = pager.adapter
        // A pull rebuilds the pager with a new adapter instance. It still has three tabs and ends
        // with the refresh spinner stopped.
        pullToRefresh(social.findViewById(R.id.swipe_to_refresh))
        assertNotSame(before, pager.adapter)
        assertEquals(3, social.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        assertFalse(social.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh).isRefreshing)

        // showBack is shared state. It is set to false first, so the check shows that going back
        // both starts MainScreen and sets it to true again.
        Constants.showBack = false
        social.onBackPressed()
        assertEquals(MainScreen::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(Constants.showBack)
    }

    @Test
    fun feedListsEveryonesPostsFiltersByCountryCityAndClassAndATapOpensThePost() {
        val author = newUser("Omar Said")
        // Four posts that differ in country, city and class. Only this first one matches Saudi
        // Arabia, Riyadh and class 2.
        val riyadhServices = post(author, "Riyadh services ${author.id}", "sa", "Riyadh", 2)
        post(author, "Riyadh jobs ${author.id}", "sa", "Riyadh", 1)
        post(author, "Jeddah services ${author.id}", "sa", "Jeddah", 2)
        post(author, "Cairo services ${author.id}", "eg", "Cairo", 2)
        val social = openSocial(newUser("Ana Lee"))
        val feed = list(page(social, 0))
        // Each text ends with the author's id, since other tests post to the same server. The wait
        // ends once both the Saudi and the Egyptian posts are listed.
        waitUntil { shown(feed).containsAll(listOf("Riyadh services ${author.id}", "Cairo services ${author.id}")) }

        val panel = page(social, 0).view!!
        panel.findViewById<TextView>(R.id.tv_filter).performClick()
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.lay_search_options).visibility)
        // The class spinner gets its adapter only after the classes have arrived, so the filter
        // can be filled in only then.
        waitUntil { panel.findViewById<Spinner>(R.id.sp_field).adapter != null }
        choose(panel.findViewById(R.id.country_searchable_spinner), "Saudi Arabia")
        choose(panel.findViewById(R.id.state_searchable_spinner), "Riyadh")
        select(panel.findViewById(R.id.sp_field), 1) // the second class, id 2
        panel.findViewById<Button>(R.id.btn_search).performClick()
        // After the search the Egyptian post is gone. Of the author's posts only Riyadh with class
        // 2 is left: the Jeddah post and the class 1 post are filtered out, and the filter options
        // close.
        waitUntil { "Cairo services ${author.id}" !in shown(feed) }
        val mine = shown(feed).filter { it.endsWith(" ${author.id}") }
        assertEquals(listOf("Riyadh services ${author.id}"), mine)
        assertEquals(View.GONE, panel.findViewById<View>(R.id.lay_search_options).visibility)

        // The row is found by its place in the filtered list. Tapping it opens SinglePostActivity
        // with that post's id, which then loads the post text and the author's name.
        val position = shown(feed).indexOf("Riyadh services ${author.id}")
        shadowOf(app).clearNextStartedActivities()
        row(feed, position).performClick()
        val open = follow(SinglePostActivity::class.java)
        assertEquals(riyadhServices, open.intent.getStringExtra("post_id"))
        waitUntil { open.findViewById<TextView>(R.id.tv_post).text == "Riyadh services ${author.id}" }
        assertEquals("Omar Said", open.findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun feedActionsSheetDialsTextsAndWhatsAppsTheAuthor() {
        // Registers an activity in the com.whatsapp package that handles https VIEW intents, so
        // the sheet's WhatsApp action has an app to resolve to.
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Conversation")
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsapp,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val author = newUser("Omar Said")
        // A post with no city; the wait below expects it at the top of the feed.
        post(author, "Call me ${author.id}", "sa", "", 1)
        val social = openSocial(newUser("Ana Lee"))
        val feed = list(page(social, 0))
        waitUntil { shown(feed).firstOrNull() == "Call me ${author.id}" }
        val sheet = page(social, 0).view!!.findViewById<View>(R.id.bottom_sheet)

        // Each action opens the dots sheet on the first row, taps one item and checks the sheet
        // closes. The started queue is cleared first, so the intent returned belongs to this tap.
        fun action(id: Int): Intent {
            shadowOf(app).clearNextStartedActivities()
            row(feed, 0).findViewById<View>(R.id.img_dots).performClick()
            assertEquals(View.VISIBLE, sheet.visibility)
            page(social, 0).view!!.findViewById<View>(id).performClick()
            assertEquals(View.GONE, sheet.visibility)
            return shadowOf(app).nextStartedActivity
        }
        val dial = action(R.id.container_call)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Dialling and SMS both use a plus sign and the author's full number, for example
        // +966512345678.
        assertEquals("tel:+${author.phone}", dial.dataString)
        assertEquals("+${author.phone}", action(R.id.container_sms).getStringExtra("address"))
        val chat = action(R.id.container_whatsup)
        assertEquals("com.whatsapp", chat.`package`)
        // WhatsApp is opened in its own package with the number after phone= and an empty text.
        assertEquals("https://api.whatsapp.com/send?phone=+${author.phone}&text=", chat.dataString)
    }

    @Test
    fun aPostWrittenFromTheFeedIsSentWithItsCountryCityAndClassAndShowsInTheFeed() {
        online()
        val writer = newUser("Ana Lee")
        val social = openSocial(writer)
        // The button is pressed only once the feed has its classes loaded.
        waitUntil { page(social, 0).view!!.findViewById<Spinner>(R.id.sp_field).adapter != null }
        shadowOf(app).clearNextStartedActivities()
        page(social, 0).view!!.findViewById<View>(R.id.fab).performClick()
        val share = follow(ShareDetailsActivity::class.java)
        // The share form's class spinner holds five items once loaded, and its main container is
        // then visible.
        waitUntil { share.findViewById<Spinner>(R.id.sp_field).adapter?.count == 5 }
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.main_container).visibility)
        choose(share.findViewById(R.id.country_searchable_spinner), "Egypt")
        choose(share.findViewById(R.id.country_searchable_spinner), "Saudi Arabia") // back to the first one
        choose(share.findViewById(R.id.state_searchable_spinner), "Jeddah")
        select(share.findViewById(R.id.sp_field), 2) // the third class, id 3
        share.findViewById<EditText>(R.id.emojicon_edit_text).setText("Flat for rent ${writer.id}")
        share.findViewById<Button>(R.id.btn_share).performClick()
        // The form finishes only after the server has accepted the post.
        waitUntil { share.isFinishing }

        // getPosts lists newest first, so index 0 is the post just written. classifId comes back
        // as a number, 3 for the third class.
        val sent = serverPosts(writer, writer.id).getJSONObject(0)
        assertEquals("Flat for rent ${writer.id}", sent.getString("msgText"))
        assertEquals("sa", sent.getString("countryId"))
        assertEquals("Jeddah", sent.getString("city"))
        assertEquals(3, sent.getInt("classifId"))
        // Sharing starts a new SocialMainScreen, whose feed shows the new post at the top.
        val again = follow(SocialMainScreen::class.java)
        waitUntil { shown(list(page(again, 0))).firstOrNull() == "Flat for rent ${writer.id}" }
    }

    @Test
    fun myPostsListOnlyMineEditIsPrefilledAndUpdatesAndDeleteRemovesTheRow() {
        val me = newUser("Ana Lee")
        // Another user's post, there to show that the list keeps only the signed-in user's posts.
        post(newUser("Omar Said"), "Not mine", "sa", "", 1)
        val first = post(me, "First ${me.id}", "sa", "Riyadh", 1)
        post(me, "Second ${me.id}", "kw", "", 4)
        val screen = openSocialScreen(me)
        val social = screen.get()
        social.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        // Page 1 lists my posts, newest first.
        waitUntil { shown(myPosts(social)) == listOf("Second ${me.id}", "First ${me.id}") }

        shadowOf(app).clearNextStartedActivities()
        // Row 1 is the older post, First, which is opened for editing.
        row(myPosts(social), 1).findViewById<View>(R.id.img_dots).performClick()
        page(social, 1).view!!.findViewById<View>(R.id.container_edit).performClick()
        // The social screen stays paused while the edit screen is in front, as a covered activity
        // would be, and is resumed later.
        screen.pause()
        val edit = follow(ShareDetailsActivity::class.java)
        val text = edit.findViewById<EditText>(R.id.emojicon_edit_text)
        assertEquals("First ${me.id}", text.text.toString())
        assertEquals(app.getString(R.string.update), edit.findViewById<Button>(R.id.btn_share).text.toString())
        text.setText("") // the server refuses an emptied post: the screen stays open
        edit.findViewById<Button>(R.id.btn_share).performClick()
        // The request is over once the progress bar hides. Three more seconds show that the screen
        // does not close late.
        waitUntil { edit.findViewById<View>(R.id.progress_bar).visibility != View.VISIBLE }
        idle(3)
        assertFalse(edit.isFinishing)
        text.setText("First, edited ${me.id}")
        edit.findViewById<Button>(R.id.btn_share).performClick()
        // Each wait step also moves the clock on by one second, so delayed finishing can take
        // place.
        waitUntil { idle(1); edit.isFinishing }
        assertEquals(app.getString(R.string.post_updated), ShadowToast.getTextOfLatestToast())
        // Index 1 is still the edited post, so editing does not move it to the top. Its id is
        // kept, and the city it had is sent again.
        val edited = serverPosts(me, me.id).getJSONObject(1)
        assertEquals(first, edited.getString("dbId"))
        assertEquals("First, edited ${me.id}", edited.getString("msgText"))
        assertEquals("Riyadh", edited.getString("city"))

        // Back on the social screen, the page is selected again so my posts reload with the new
        // text.
        screen.resume()
        social.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        waitUntil { shown(myPosts(social)) == listOf("Second ${me.id}", "First, edited ${me.id}") }
        // Row 1's dots are taken while the list still has two rows, before the delete changes it.
        val other = row(myPosts(social), 1).findViewById<View>(R.id.img_dots)
        row(myPosts(social), 0).findViewById<View>(R.id.img_dots).performClick()
        page(social, 1).view!!.findViewById<View>(R.id.container_delete).performClick()
        Thread.sleep(1000) // the answer is in; meanwhile another post's actions are opened
        other.performClick()
        // The deleted post, Second, leaves the list even though another post's sheet was opened
        // before its answer was handled.
        waitUntil { shown(myPosts(social)) == listOf("First, edited ${me.id}") }
        assertEquals(1, serverPosts(me, me.id).length())
    }

    @Test
    fun aPostShowsItsCommentsTakesNewOnesDeletesMineAndANameOpensThatUsersPosts() {
        val author = newUser("Omar Said")
        // The author comments on their own post. For the reader, that comment has no delete.
        val id = post(author, "Bike for sale ${author.id}", "sa", "", 3)
        comment(author, id, "Still here")
        val reader = newUser("Ana Lee")
        val social = openSocial(reader)
        val feed = list(page(social, 0))
        waitUntil { shown(feed).firstOrNull() == "Bike for sale ${author.id}" }
        shadowOf(app).clearNextStartedActivities()
        row(feed, 0).performClick()
        val open = follow(SinglePostActivity::class.java)
        val comments = open.findViewById<RecyclerView>(R.id.rv_comments)
        waitUntil { comments.adapter?.itemCount == 1 }
        // The count label reads "<n> Comments".
        assertEquals("1 Comments", open.findViewById<TextView>(R.id.tv_comment_count).text.toString())
        assertEquals(View.GONE, row(comments, 0).findViewById<View>(R.id.tv_delete).visibility)

        for (words in listOf("How much?", "Is it blue?")) {
            open.findViewById<EditText>(R.id.et_comment).setText(words)
            open.findViewById<View>(R.id.img_comment).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.comment_added) }
            // The toast is cleared so the next wait sees a fresh comment_added.
            ShadowToast.reset()
            assertEquals("", open.findViewById<EditText>(R.id.et_comment).text.toString())
        }
        assertEquals("3 Comments", open.findViewById<TextView>(R.id.tv_comment_count).text.toString())
        idle(3) // both reloads of the list are due
        // settle, the after-test drain, is called here so both reloads have delivered their lists
        // before the count is read.
        settle()
        assertEquals(3, comments.adapter!!.itemCount)
        // Row 1 is the reader's first comment, and a comment of one's own shows delete.
        assertEquals("How much?", row(comments, 1).findViewById<TextView>(R.id.tv_comment).text.toString())
        assertEquals(View.VISIBLE, row(comments, 1).findViewById<View>(R.id.tv_delete).visibility)

        row(comments, 1).findViewById<View>(R.id.tv_delete).performClick()
        waitUntil { comments.adapter?.itemCount == 2 }
        // The server keeps the other two comments, in their order.
        assertEquals(listOf("Still here", "Is it blue?"), serverComments(reader, id))

        shadowOf(app).clearNextStartedActivities()
        // The name on a comment opens that user's posts in UsersProfile.
        row(comments, 0).findViewById<View>(R.id.tv_name).performClick()
        val profile = follow(UsersProfile::class.java)
        assertEquals(author.id, profile.intent.getStringExtra("id"))
        assertEquals("Omar Said", profile.findViewById<TextView>(R.id.toolbar_title).text.toString())
        waitUntil { shown(profile.findViewById(R.id.posts_rv)) == listOf("Bike for sale ${author.id}") }
    }

    @Test
    fun aUsersPostsOpenFromTheFeedALikeAndUnlikeChangeTheServersCountAndATapOpensThePost() {
        val author = newUser("Omar Said")
        // Two posts. The newer one, New post, tops both the feed and the user's list.
        post(author, "Old post ${author.id}", "sa", "", 5)
        val id = post(author, "New post ${author.id}", "sa", "", 5)
        val reader = newUser("Ana Lee")
        val social = openSocial(reader)
        val feed = list(page(social, 0))
        waitUntil { shown(feed).firstOrNull() == "New post ${author.id}" }
        shadowOf(app).clearNextStartedActivities()
        row(feed, 0).findViewById<View>(R.id.tv_name).performClick()
        val profile = follow(UsersProfile::class.java)
        assertEquals("Omar Said", profile.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val posts = profile.findViewById<RecyclerView>(R.id.posts_rv)
        waitUntil { shown(posts) == listOf("New post ${author.id}", "Old post ${author.id}") }

        val like = row(posts, 0).findViewById<TextView>(R.id.tv_make_like)
        like.performClick()
        // The count changes on tap, before the server answers. The wait then confirms the server's
        // count and flag: T after the like, F after the unlike.
        assertEquals("1 Likes", row(posts, 0).findViewById<TextView>(R.id.tv_likes_counts).text.toString())
        waitUntil { likes(reader, author, id) == 1 to "T" }
        like.performClick()
        assertEquals("0 Likes", row(posts, 0).findViewById<TextView>(R.id.tv_likes_counts).text.toString())
        waitUntil { likes(reader, author, id) == 0 to "F" }

        shadowOf(app).clearNextStartedActivities()
        row(posts, 0).performClick()
        // Only the started intent is checked, for the post id and author name it carries.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(id, open.getStringExtra("post_id"))
        assertEquals("Omar Said", open.getStringExtra("name"))
    }

    @Test
    fun aPostSavedFromTheFeedIsListedUnderSavedAndRemovingItDeletesItFromTheTable() {
        val author = newUser("Omar Said")
        val id = post(author, "Keep this ${author.id}", "sa", "", 2)
        val social = openSocial(newUser("Ana Lee"))
        val feed = list(page(social, 0))
        waitUntil { shown(feed).firstOrNull() == "Keep this ${author.id}" }
        row(feed, 0).findViewById<View>(R.id.img_dots).performClick()
        // The sheet's container_report item saves the post locally; afterwards the saved table
        // holds exactly this post's id.
        page(social, 0).view!!.findViewById<View>(R.id.container_report).performClick()
        assertEquals(listOf(id), DatabaseHandler(app).getallSavedPosts().map { it.id })

        // Page 2 reads the saved table, and its row shows the author's name and the text.
        social.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        idle()
        val saved = page(social, 2).view!!.findViewById<RecyclerView>(R.id.rv_saved)
        assertEquals(1, saved.adapter!!.itemCount)
        assertEquals("Omar Said", row(saved, 0).findViewById<TextView>(R.id.tv_saved_name).text.toString())
        assertEquals("Keep this ${author.id}", row(saved, 0).findViewById<TextView>(R.id.tv_saved_text).text.toString())
        // Removing the row empties both the list and the table.
        row(saved, 0).findViewById<View>(R.id.btn_remove_saved).performClick()
        idle()
        assertEquals(0, saved.adapter!!.itemCount)
        assertTrue(DatabaseHandler(app).getallSavedPosts().isEmpty())
    }

    @Test
    fun aLaterLaunchWithAPostIdOpensThatPost() {
        val author = newUser("Omar Said")
        val id = post(author, "From a notification ${author.id}", "sa", "", 1)
        storeSignedIn(newUser("Ana Lee"))
        // The launcher is started once and left with skip. A second start that carries postId goes
        // straight to SinglePostActivity.
        launch().findViewById<Button>(R.id.btn_skip).performClick()
        shadowOf(app).clearNextStartedActivities()
        launch { putExtra("postId", id) }
        val open = follow(SinglePostActivity::class.java)
        waitUntil { open.findViewById<TextView>(R.id.tv_post).text == "From a notification ${author.id}" }
        // The comments list also gets an adapter, so both the post and its comments have loaded.
        waitUntil { open.findViewById<RecyclerView>(R.id.rv_comments).adapter != null }
    }

    @Test
    fun sharingRefusesAnEmptyPostAndAPostWithoutAClass() {
        online()
        val writer = newUser("Ana Lee")
        storeSignedIn(writer)
        val share = Robolectric.buildActivity(ShareDetailsActivity::class.java).setup().get()
        // With classes loaded, sharing an empty text shows the p_e_p snackbar.
        waitUntil { share.findViewById<Spinner>(R.id.sp_field).adapter != null }
        share.findViewById<Button>(R.id.btn_share).performClick()
        assertEquals(app.getString(R.string.p_e_p), snackbar(share))
        // Three seconds let that snackbar and any delayed work pass before the next form is built.
        idle(3)

        // A session the server no longer knows: the form opens without classes.
        storeSignedIn(SignedIn(writer.id, "expired", writer.phone, writer.name, writer.packType))
        val noClasses = Robolectric.buildActivity(ShareDetailsActivity::class.java).setup().get()
        // The form is shown even though no classes could be loaded.
        waitUntil { noClasses.findViewById<View>(R.id.main_container).visibility == View.VISIBLE }
        noClasses.findViewById<EditText>(R.id.emojicon_edit_text).setText("Hello")
        noClasses.findViewById<Button>(R.id.btn_share).performClick()
        // With text but no class chosen, p_s_j is shown and nothing is posted. The server check
        // uses the writer's valid token.
        assertEquals(app.getString(R.string.p_s_j), snackbar(noClasses))
        assertEquals(0, serverPosts(writer, writer.id).length())
    }

    @Test
    fun anEmptyCommentIsRefusedWithAMessageAndNotSentAndACommentTheServerRefusesIsKept() {
        val author = newUser("Omar Said")
        val id = post(author, "Quiet post", "sa", "", 1)
        storeSignedIn(newUser("Ana Lee"))
        val open = Robolectric.buildActivity(SinglePostActivity::class.java,
            Intent(app, SinglePostActivity::class.java).putExtra("post_id", id)).setup().get()
        waitUntil { open.findViewById<RecyclerView>(R.id.rv_comments).adapter != null }
        // Blank text gets empty_comment at once, and four seconds later nothing has reached the
        // server.
        open.findViewById<EditText>(R.id.et_comment).setText("   ")
        open.findViewById<View>(R.id.img_comment).performClick()
        assertEquals(app.getString(R.string.empty_comment), ShadowToast.getTextOfLatestToast())
        idle(4)
        assertTrue(serverComments(author, id).isEmpty())

        ask({ bc, body, cb -> bc.deletePost(app, body, cb) }, JSONObject().put("userId", author.id)
            .put("token", author.token).put("msgId", id).put("langId", "en")) // the author deletes the post meanwhile
        ShadowToast.reset()
        open.findViewById<EditText>(R.id.et_comment).setText("Anyone?")
        open.findViewById<View>(R.id.img_comment).performClick()
        // Once the progress dialog closes, the refused comment stays in the field and no toast is
        // shown.
        waitUntil { !open.progressDialog!!.isShowing }
        assertEquals("Anyone?", open.findViewById<EditText>(R.id.et_comment).text.toString())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun twoOfMyCommentsDeletedOneRightAfterTheOtherBothLeaveTheList() {
        val author = newUser("Omar Said")
        val id = post(author, "Two questions", "sa", "", 1)
        val reader = newUser("Ana Lee")
        comment(reader, id, "First?")
        comment(reader, id, "Second?")
        storeSignedIn(reader)
        val open = Robolectric.buildActivity(SinglePostActivity::class.java,
            Intent(app, SinglePostActivity::class.java).putExtra("post_id", id)).setup().get()
        val comments = open.findViewById<RecyclerView>(R.id.rv_comments)
        waitUntil { comments.adapter?.itemCount == 2 }
        // Both rows' delete views are taken before any click, because the first deletion shifts
        // positions.
        val deletes = listOf(row(comments, 0), row(comments, 1)).map { it.findViewById<View>(R.id.tv_delete) }
        deletes[0].performClick()
        Thread.sleep(1000) // the first answer is in, not yet handled
        deletes[1].performClick()
        // Both deletes take effect, in the list and on the server.
        waitUntil { comments.adapter!!.itemCount == 0 }
        assertTrue(serverComments(reader, id).isEmpty())
    }

    @Test
    fun myPostsAndAUsersPostsStopTheirSpinnersWhenThePostsCannotBeHadAndLeavingTheFeedIsSafe() {
        val me = newUser("Ana Lee")
        storeSignedIn(SignedIn(me.id, "expired", me.phone, me.name, me.packType)) // a session the server no longer knows
        val screen = Robolectric.buildActivity(SocialMainScreen::class.java).setup()
        // ProfileFragment's dialog closes even though my posts cannot be loaded with this token.
        waitUntil { !(page(screen.get(), 1) as ProfileFragment).progressDialog!!.isShowing }
        // The screen goes through pause, stop and destroy before the feed's retry is due. idle(2)
        // then runs that retry after the screen is gone.
        screen.pause().stop().destroy()
        idle(2) // the feed's retry after "No session" is due

        Server.pointAppAt("http://127.0.0.1:1/") // no server there
        try {
            // A user's posts screen with no server reachable still hides its progress bar. The
            // finally block restores the address for later tests.
            val profile = Robolectric.buildActivity(UsersProfile::class.java,
                Intent(app, UsersProfile::class.java).putExtra("id", me.id).putExtra("name", me.name)).setup().get()
            waitUntil { profile.findViewById<View>(R.id.progress_bar).visibility != View.VISIBLE }
        } finally {
            Server.pointAppAt(Server.stub.baseUrl)
        }
    }

    /** Replies still on their way are delivered in this test, not into the next one's windows. */
    @After
    fun settle() {
        // Idles the main looper about every 20 ms for 1.5 seconds of wall time, so replies
        // completed on other threads are handled inside this test.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    // --- the program's own way to the social screen, and small helpers ---

    /** Signed in as [user]: the main screen, then the drawer's "social" item. */
    private fun openSocial(user: SignedIn): SocialMainScreen = openSocialScreen(user).get()

    /**
     * Stores the user, opens MainScreen and taps drawer item 2, which must finish MainScreen and
     * start SocialMainScreen. That intent builds the screen, and the controller is returned so
     * tests can pause and resume it.
     */
    private fun openSocialScreen(user: SignedIn): ActivityController<SocialMainScreen> {
        storeSignedIn(user)
        val main = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        val drawer = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling and idling lay out row 2, so it has a holder to click.
        drawer.scrollToPosition(2)
        idle()
        shadowOf(app).clearNextStartedActivities()
        drawer.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(main.isFinishing)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SocialMainScreen::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SocialMainScreen::class.java, intent).setup()
    }

    private fun newUser(name: String): SignedIn {
        Server.stub
        // Reads Server.stub first, then builds the number as 9665 plus eight digits from the
        // microsecond clock. For example 123456789 µs gives 123456789 % 89999999 = 33456790, plus
        // 10000000 = 43456790, so 966543456790. The added part stays between 10000000 and
        // 99999998.
        return signUp("9665" + (10000000 + (System.nanoTime() / 1000 % 89999999)), name)
    }

    /**
     * Runs main-looper tasks due within the given seconds while moving the simulated clock on; 0
     * runs only what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Finds a pager page by the tag FragmentPagerAdapter gives it, android:switcher:<pager
     * id>:<position>. The !! fails if that page was never created.
     */
    private fun page(screen: FragmentActivity, position: Int): Fragment =
        screen.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$position")!!

    /**
     * Feed, my posts and a user's posts all use posts_rv inside their fragment view.
     */
    private fun list(page: Fragment): RecyclerView = page.view!!.findViewById(R.id.posts_rv)

    private fun myPosts(social: SocialMainScreen) = list(page(social, 1))

    /** The post texts a posts list holds, top first. */
    private fun shown(list: RecyclerView): List<String> {
        // Each of the three adapters keeps its posts in postArray. Any other adapter, no adapter,
        // or a null array gives an empty list.
        val posts = when (val adapter = list.adapter) {
            is PostsAdapter -> adapter.postArray
            is ProfileAdaoter -> adapter.postArray
            is UserProfileAdapter -> adapter.postArray
            else -> null
        } ?: return emptyList()
        return (0 until posts.length()).map { posts.getJSONObject(it).getString("msgText") }
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Scrolls first, then waits until layout has bound a holder at that position.
        list.scrollToPosition(position)
        var holder: RecyclerView.ViewHolder? = null
        waitUntil { holder = list.findViewHolderForAdapterPosition(position); holder != null }
        return holder!!.itemView
    }

    private fun choose(spinner: Spinner, label: String) =
        select(spinner, (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == label })

    /** A pick in the spinner, reported once it is laid out (as on a phone, with the row's view). */
    private fun select(spinner: Spinner, position: Int) {
        // false selects without animation, and idling then runs the work the selection queued.
        spinner.setSelection(position, false)
        idle()
    }

    /** A finger pulled down the page, as SwipeRefreshLayout reads it. */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        // Events get times 10 ms apart: down at y 10, twenty moves of 40 px each down to y 810,
        // then up at 810.
        var time = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            val event = MotionEvent.obtain(time, time, action, layout.width / 2f, y, 0)
            layout.dispatchTouchEvent(event)
            event.recycle()
            time += 10
        }
        touch(MotionEvent.ACTION_DOWN, 10f)
        for (step in 1..20) touch(MotionEvent.ACTION_MOVE, 10f + step * 40f)
        touch(MotionEvent.ACTION_UP, 810f)
        idle(2)
        assertTrue(layout.isRefreshing)
        // The spinner's move-into-place animation ends in a draw pass, which Robolectric does not
        // run: end it as the view system would, so SwipeRefreshLayout tells its listener.
        val circle = (0 until layout.childCount).map { layout.getChildAt(it) }.first { it !is ViewPager }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(circle)
        idle()
    }

    private fun snackbar(screen: FragmentActivity): String {
        idle()
        // Material's snackbar text view, read after idling has let the snackbar appear.
        return screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    /** One request the way the app sends it (form field j, encrypted JSON); the decrypted reply. */
    private fun ask(send: (BusinessController, String, ApisCallback) -> Unit, json: JSONObject): JSONObject {
        var reply: String? = null
        // Only a success stores the reply, so a server error leaves the wait running.
        send(BusinessController.getInstance(app), DataEncryption.encrypt(json.toString()), object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) { reply = responseStr }
            override fun onServerError(commandType: CommandTypes, responseStr: String) {}
        })
        waitUntil { reply != null }
        return JSONObject(DataEncryption.decrypt(reply!!))
    }

    /** postmsg as ShareDetailsActivity sends it; the new post's id. */
    private fun post(user: SignedIn, text: String, country: String, city: String, classId: Int): String =
        ask({ bc, body, cb -> bc.makePost(app, body, cb) }, JSONObject().put("userId", user.id).put("msgText", text)
            .put("classifId", classId.toString()).put("countryId", country).put("city", city).put("langId", "en")
            .put("token", user.token)).getJSONObject("result").getString("dbId")

    private fun comment(user: SignedIn, postId: String, text: String) {
        // addComment as the single post screen sends it, with the post id as msgId.
        ask({ bc, body, cb -> bc.addComment(app, body, cb) }, JSONObject().put("userId", user.id).put("token", user.token)
            .put("cmntText", text).put("msgId", postId).put("langId", "en"))
    }

    /** getposts3 for [userId]'s posts, as [viewer] sees them, newest first. */
    private fun serverPosts(viewer: SignedIn, userId: String): JSONArray =
        ask({ bc, body, cb -> bc.getPosts(app, body, cb) }, JSONObject().put("token", viewer.token).put("effDate", "")
            .put("userId", userId).put("countryId", "").put("city", "").put("classifId", "")
            .put("reqUserId", viewer.id)).getJSONArray("result")

    private fun likes(viewer: SignedIn, author: SignedIn, postId: String): Pair<Int, String> {
        // serverPosts sends an empty date, country, city and class, so the list holds all of the
        // author's posts as the viewer sees them.
        val posts = serverPosts(viewer, author.id)
        val post = (0 until posts.length()).map { posts.getJSONObject(it) }.first { it.getString("dbId") == postId }
        // The post is picked by dbId. lickCnts gives its like count and userLikeFlag the viewer's
        // flag, for example 1 to "T".
        return post.getInt("lickCnts") to post.getString("userLikeFlag")
    }

    private fun serverComments(viewer: SignedIn, postId: String): List<String> {
        val rows = ask({ bc, body, cb -> bc.getComments(app, body, cb) }, JSONObject().put("token", viewer.token)
            .put("msgId", postId.toInt()).put("seqNo", 1)).getJSONArray("result")
        return (0 until rows.length()).map { rows.getJSONObject(it).getString("msgText") }
    }
}
