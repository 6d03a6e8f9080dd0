/*
 * Robolectric tests of the launch flow: on first launch the launcher shows three welcome slides,
 * and skipping or finishing them opens the MainActivity splash, which then routes to LoginActivity
 * or MainScreen depending on the "logged" preference. Later launches go straight on, and postId or
 * link extras start a post screen or a view intent. The tests use launch to build the launcher
 * activity and follow to take the next started intent, check its class and set it up, so each
 * follow consumes exactly one started activity.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import net.cydelia.dalilk.R
import net.dalrolix.world.numberbook.activities.ui.newrelease.MainScreen
import net.dalrolix.world.numberbook.activities.ui.newrelease.social.SinglePostActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstLaunchShowsTheSlidesThenTheSplashRoutesToSignIn() {
        val welcome = launch()
        assertEquals(WelcomeActivity::class.java, welcome.javaClass)
        val pager = welcome.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(3, welcome.findViewById<LinearLayout>(R.id.layoutDots).childCount)
        welcome.findViewById<Button>(R.id.btn_next).performClick()
        assertEquals(1, pager.currentItem)
        welcome.findViewById<Button>(R.id.btn_skip).performClick()
        follow(MainActivity::class.java)
        // Advances the paused main looper by three seconds so delayed work posted by the splash
        // runs; without it the next follow finds no started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        follow(LoginActivity::class.java)

        // a later launch goes to the splash at once
        launch()
        follow(MainActivity::class.java)
    }

    @Test
    fun lastSlideNextOpensTheSplashAndASignedInUserGetsTheMainScreen() {
        val welcome = launch()
        // Jumps to the last of the three slides, index 2, so the next click leaves the slides
        // instead of paging.
        welcome.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        welcome.findViewById<Button>(R.id.btn_next).performClick()
        // Set before the splash is created and the clock advanced, so it is already stored when
        // the splash routes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("logged", "true").commit()
        follow(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        follow(MainScreen::class.java)
    }

    @Test
    fun laterLaunchesFollowThePostAndLinkExtras() {
        launch().findViewById<Button>(R.id.btn_skip).performClick()
        // Drops the splash intent from the skip click, so the reads below see only what the extras
        // launches started.
        shadowOf(app).clearNextStartedActivities()
        launch { putExtra("postId", "17") }
        val post = shadowOf(app).nextStartedActivity
        assertEquals(SinglePostActivity::class.java.name, post.component!!.className)
        assertEquals("17", post.getStringExtra("post_id"))

        launch { putExtra("link", "https://example.org/news") }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/news", view.dataString)
    }
}
