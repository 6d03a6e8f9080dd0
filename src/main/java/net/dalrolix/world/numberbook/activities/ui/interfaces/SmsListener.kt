package net.dalrolix.world.numberbook.activities.ui.interfaces

/**
 * Gets the text of an incoming SMS from SmsReceiver.
 */
interface SmsListener {
    fun messageReceived(messageText: String)
}
