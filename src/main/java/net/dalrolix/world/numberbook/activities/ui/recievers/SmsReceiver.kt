package net.dalrolix.world.numberbook.activities.ui.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

import net.dalrolix.world.numberbook.activities.ui.interfaces.SmsListener

/**
 * Receives SMS_RECEIVED and hands the text of the message to the listener the code screen bound.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // A long message arrives in several parts; they are joined into one text.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        var messageText = ""
        for (sms in messages) {
            messageText += sms.messageBody
        }
        Log.e("sms received", messageText)
        mListener?.messageReceived(messageText)
    }

    companion object {
        private var mListener: SmsListener? = null

        @JvmStatic
        fun bindListener(listener: SmsListener) {
            mListener = listener
        }
    }
}
