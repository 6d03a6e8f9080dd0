/*
 * Declares the callback pair that receives a command's response data, whose handler may throw
 * JSONException, or its error text.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import com.cydelia.dollarprice.apis_connections.CommandTypes

import org.json.JSONException

interface BusinessControllerCallback {


    @Throws(JSONException::class)
    fun onRequestFinished(commandType: CommandTypes, responseData: Any)

    fun onWsError(commandType: CommandTypes, error: String)
}
