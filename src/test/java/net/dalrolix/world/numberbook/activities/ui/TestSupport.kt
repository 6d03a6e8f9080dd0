package net.dalrolix.world.numberbook.activities.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.dalrolix.world.numberbook.stubserver.StubServer
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.app.Application

/** The server stand-in on a free loopback port, with the app's URLs pointed at it (the setting). */
object Server {
    val stub: StubServer by lazy {
        StubServer(0).start().also { pointAppAt(it.baseUrl) }
    }

    fun pointAppAt(base: String) {
        APIConstants.MAIN_ENDPOINT = base + "api/v1/"
        APIConstants.imageRetrieveURL = base + "images/"
        APIConstants.deleteImageURL = base + "api/deleteimage/"
        APIConstants.uploadFileURL = base + "api/uploadfile"
    }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds (Volley answers on it), for at most [seconds]. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in $seconds s")
}

/** The next activity the app started, created and resumed as the phone would do it. */
fun <T : Activity> follow(type: Class<T>): T {
    val intent: Intent? = shadowOf(app).nextStartedActivity
    assertNotNull("no activity started", intent)
    check(intent!!.component!!.className == type.name) { "started ${intent.component!!.className}, not ${type.name}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The launcher activity from the manifest, started as the home screen does. */
fun launch(extras: Intent.() -> Unit = {}): Activity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(type, intent).setup().get()
}
