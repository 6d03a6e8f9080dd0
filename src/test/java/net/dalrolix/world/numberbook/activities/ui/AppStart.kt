package net.dalrolix.world.numberbook.activities.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import net.cydelia.dalilk.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command (not a surefire test): starts the server stand-in, then the app from the
 * manifest's launcher, follows its own navigation as a new user until a screen waits for the user,
 * prints that screen and saves a PNG of it (target/screenshots/start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        println("Server stand-in at ${Server.stub.baseUrl}")
        var screen: Activity = launch()
        println("Screen: ${screen.javaClass.simpleName} (first launch: the slides; the user taps Skip)")
        screen.findViewById<Button>(R.id.btn_skip).performClick()
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val next = shadowOf(app).nextStartedActivity ?: break
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().visible().get()
            println("Screen: ${screen.javaClass.simpleName}")
        }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Waiting for the user on ${screen.javaClass.simpleName}; picture: ${out.absolutePath}")
        Server.stub.stop()
    }
}
