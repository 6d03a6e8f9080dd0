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
import com.cydelia.dollarprice.apis_connections.CommandTypes
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import org.json.JSONObject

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

/** Online as a phone says it: Robolectric's mobile network has no type name, which Utils.haveNetworkConnection reads. */
fun online() {
    val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
    org.robolectric.util.ReflectionHelpers.setField(cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE), "mTypeName", "MOBILE")
}

/** A user the server stand-in knows, signed in through BusinessController's own sign-in calls. */
class SignedIn(val id: String, val token: String, val phone: String, val name: String, val packType: String)

private fun call(send: (String, ApisCallback) -> Unit, json: JSONObject): JSONObject {
    var reply: String? = null
    send(DataEncryption.encrypt(json.toString()), object : ApisCallback {
        override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) { reply = responseStr }
        override fun onServerError(commandType: CommandTypes, responseStr: String) {}
    })
    waitUntil { reply != null }
    return JSONObject(DataEncryption.decrypt(reply!!))
}

/** loguserphone2, verifyphonecode2 with the code the stand-in "sent", validateprofiledata2. */
fun signUp(phone: String, name: String): SignedIn {
    Server.stub
    val bc = BusinessController.getInstance(app)
    val id = call({ body, callback -> bc.registerByPhone(app, body, callback) },
        JSONObject().put("phoneNo", phone).put("countryId", "sa").put("countryKey", "966"))
        .getJSONObject("result").getJSONObject("res").getString("userId")
    val code = Server.stub.sentSms.last { it.startsWith("SMS to $phone:") }.substringAfterLast(' ')
    call({ body, callback -> bc.checkCode(app, body, callback) }, JSONObject().put("userId", id).put("code", code))
    val res = call({ body, callback -> bc.completeProfile(app, body, callback) }, JSONObject().put("userId", id).put("fullName", name)
        .put("jobTitle", "Engineer").put("gender", "m").put("company", "Acme").put("email", "$id@mail.test")
        .put("address", "Riyadh").put("description", "hello")).getJSONObject("result").getJSONObject("res")
    return SignedIn(id, res.getString("token"), phone, name, res.getString("pckgType"))
}

/** The preferences the app's sign-in leaves behind for [user] (RecieveActivationCodeForPhoneLog, CompleteProfileActivity). */
fun storeSignedIn(user: SignedIn) {
    for ((key, value) in listOf(Constants.byNumberId to user.id, Constants.DATABASE_ID to user.id,
            Constants.RTOKEN to user.token, Constants.PACKAGE_ID to user.packType,
            Constants.NORMAL_USER_NAME to user.name, Constants.LOGIN_TYPE to "number", "logged" to "true"))
        MyPreferenceManager.saveToSharedPreferences(app, key, value)
}
