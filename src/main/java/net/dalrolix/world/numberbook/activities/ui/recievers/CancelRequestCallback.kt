/*
 * Callback for the reply to a package renewal. It decrypts the body with DataEncryption, reads its
 * "code" and logs the outcome.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers

import android.util.Log

import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback

import org.json.JSONObject

/**
 * Handles the reply to a package renewal sent by CallReceiver: the outcome is only logged.
 */
class CancelRequestCallback : ApisCallback {

    override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) {
        // The body is decrypted before parsing. A reply that is not valid JSON, or has no "code"
        // key, throws from getString instead of being logged.
        val code = JSONObject(DataEncryption.decrypt(responseStr)).getString("code")
        if (code == "200") {
            Log.e("error ", "renewal succes")
        } else if (code == "4000") {
            Log.e("error ", "database error")
        }
    }

    override fun onServerError(commandType: CommandTypes, responseStr: String) {
        // The error text is logged as received, without decryption.
        Log.e("Error", responseStr)
    }
}
