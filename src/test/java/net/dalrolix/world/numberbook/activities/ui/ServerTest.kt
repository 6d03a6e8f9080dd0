package net.dalrolix.world.numberbook.activities.ui

import com.cydelia.dollarprice.apis_connections.CommandTypes
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessControllerCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTest {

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
        val alice = signUp("966500000101", "Alice Stone")
        val bob = signUp("966500000202", "Bob Rivers")
        val found = search(alice, bob.phone)
        assertEquals("200", found.getString("code"))
        assertEquals("Bob Rivers", found.getJSONObject("result").getJSONArray("contResult").getJSONObject(0).getString("name"))

        val expired = search(SignedIn(alice.id, "stale", alice.phone, alice.name, "1"), bob.phone)
        assertEquals("4000", expired.getString("code"))
    }
}
