/*
 * Checks the app's request, storage and helper layers directly, without any screen: an encrypted
 * search sent through BusinessController, a GET sent by ServerController to a local HttpServer,
 * the search log and cache in DatabaseHandler, and Utils reading contacts and network state. Each
 * request is asynchronous. The callback stores the reply in a local variable, waitUntil blocks
 * until it is set, and the test then asserts on the decrypted JSON or on the captured value.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.ContactsContract
import com.cydelia.dollarprice.apis_connections.CommandTypes
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessControllerCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.ServerController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ServerTest {

    /**
     * Sends a search the way the app does: JSON for the user `by`, with the country fixed to Saudi
     * Arabia (sa, key 966), encrypted before sending. Both callbacks store their string, so a
     * reply that arrives through onWsError also goes through decrypt and must parse as JSON.
     */
    private fun search(by: SignedIn, number: String): JSONObject {
        var reply: String? = null
        val json = JSONObject().put("mobUserId", by.id).put("countryId", "sa").put("phoneNo", number)
            .put("token", by.token).put("countryKey", "966")
        BusinessController.getInstance(app).sendSearchData(app, DataEncryption.encrypt(json.toString()),
            object : BusinessControllerCallback {
                override fun onRequestFinished(commandType: CommandTypes, responseData: Any) { reply = responseData as String }
                override fun onWsError(commandType: CommandTypes, error: String) { reply = error }
            })
        waitUntil { reply != null }
        return JSONObject(DataEncryption.decrypt(reply!!))
    }

    @Test
    fun aSignedInUserFindsAnotherByNumberAndAWrongTokenHasNoSession() {
        // Two new accounts. When Alice searches Bob's number she gets code 200, and Bob's name
        // comes first in contResult.
        val alice = signUp("966500000101", "Alice Stone")
        val bob = signUp("966500000202", "Bob Rivers")
        val found = search(alice, bob.phone)
        assertEquals("200", found.getString("code"))
        assertEquals("Bob Rivers", found.getJSONObject("result").getJSONArray("contResult").getJSONObject(0).getString("name"))

        // The same user id with the token "stale" gets code 4000 instead of 200.
        val expired = search(SignedIn(alice.id, "stale", alice.phone, alice.name, "1"), bob.phone)
        assertEquals("4000", expired.getString("code"))
    }

    @Test
    fun aGetRequestCarriesItsParamsInTheUrl() {
        var query: String? = null
        // Port 0 lets the system choose a free port, which is read back from http.address. The
        // handler keeps the raw query, still percent-encoded, and answers 200 with no body (length
        // -1).
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange -> query = exchange.requestURI.rawQuery; exchange.sendResponseHeaders(200, -1); exchange.close() }
        http.start()
        var reply: String? = null
        // The space in "966 500" has to reach the server as %20 in the URL, so the expected raw
        // query is phoneNo=966%20500.
        ServerController.sendRequest(app, CommandTypes.REGISTER, "http://127.0.0.1:${http.address.port}/api", mapOf<String?, String?>("phoneNo" to "966 500"),
            emptyMap(), ServerController.MethodTypes.GET, object : ApisCallback {
                override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) { reply = responseStr }
                override fun onServerError(commandType: CommandTypes, responseStr: String) { reply = responseStr }
            })
        waitUntil { reply != null }
        http.stop(0)
        assertEquals("phoneNo=966%20500", query)
    }

    @Test
    fun theSearchLogRenamesARowByItsNumberAndTheCacheAnswersANumberItLacks() {
        val db = DatabaseHandler(app)
        // The same number is added and then updated. updateSearched returns how many rows changed,
        // 1 here, and the single stored row takes the new name.
        db.addSearched(UserModel("Old name", "966500000404", "now", "966", "sa"))
        assertEquals(1, db.updateSearched(UserModel("New name", "966500000404", "now", "966", "sa")))
        assertEquals("New name", db.getallContactsSearched().single().name)
        // A number that was never stored gives back a model whose stringJSON is null.
        assertNull(db.getCashed("500000505").stringJSON)
    }

    @Test
    fun utilsCloseTheContactsCursorsAndAnswerForMissingInputAndRadios() {
        // An in-memory database (null path) whose rawQuery builds one contact row, Carol with
        // 966500000606, for every query the provider receives. Each cursor handed out is kept so
        // the test can check it was closed.
        val rows = SQLiteDatabase.create(null)
        val cursors = ArrayList<Cursor>()
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
                rows.rawQuery("SELECT '966500000606' AS data1, 1 AS contact_id, 'Carol' AS display_name, 1 AS _id, 1 AS has_phone_number", null).also { cursors.add(it) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        // READ_CONTACTS is granted before Utils.getAll reads through the registered provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertEquals(listOf("Carol"), Utils.getAll(app)!!.second)
        // Exactly two queries reach the provider, and both cursors are closed once getAll returns.
        assertTrue(cursors.size == 2 && cursors.all { it.isClosed })

        assertFalse(Utils.isNumeric(null))
        // Mobile info is removed and Wi-Fi is set to disconnected. With neither connected,
        // checkNetworkStatus answers "noNetwork".
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        assertEquals("noNetwork", Utils.checkNetworkStatus(app))
    }
}
