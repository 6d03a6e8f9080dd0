package net.dalrolix.world.numberbook.activities.ui.webservices

import com.cydelia.dollarprice.apis_connections.CommandTypes

/**
 * Receives the reply of one server request: the response body on success, an error text otherwise.
 */
interface ApisCallback {

    fun onConnectionSuccess(commandType: CommandTypes, responseStr: String)

    fun onServerError(commandType: CommandTypes, responseStr: String)
}
