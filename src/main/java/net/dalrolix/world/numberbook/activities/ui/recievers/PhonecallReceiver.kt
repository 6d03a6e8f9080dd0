package net.dalrolix.world.numberbook.activities.ui.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import java.util.Date

/**
 * Turns the outgoing-call and phone-state broadcasts into call callbacks: an incoming call rings,
 * is answered, ends or is missed; an outgoing call starts and ends. The dialled number comes from
 * NEW_OUTGOING_CALL, the caller's number from the ringing broadcast.
 */
abstract class PhonecallReceiver : BroadcastReceiver() {

    /**
     * A new receiver instance handles each broadcast, so the state that ties ringing, offhook and
     * idle together is kept here.
     */
    companion object {
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        private var callStartTime: Date? = null
        private var isIncoming = false
        private var savedNumber: String? = null
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        if (intent.action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
        } else {
            val stateStr: String? = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            val number: String? = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            var state: Int = TelephonyManager.CALL_STATE_IDLE
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING
            }
            onCallStateChanged(context, state, number)
        }
    }

    private fun onCallStateChanged(context: Context, state: Int, number: String?) {
        // The same state can be broadcast more than once; only changes count.
        if (lastState == state) {
            return
        }
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                // A ringing broadcast without the number is followed by one that has it.
                if (number == null) return
                isIncoming = true
                callStartTime = Date()
                savedNumber = number
                onIncomingCallReceived(context, number, callStartTime!!)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // Offhook after ringing is an answered incoming call; any other offhook is an
                // outgoing call.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false
                    callStartTime = Date()
                    if (savedNumber == null) savedNumber = number
                    onOutgoingCallStarted(context, savedNumber, callStartTime!!)
                } else {
                    isIncoming = true
                    callStartTime = Date()
                    onIncomingCallAnswered(context, savedNumber ?: "", callStartTime!!)
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // Idle after ringing is a missed call; otherwise the call that was up has ended.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber ?: "", callStartTime)
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber ?: "", callStartTime, Date())
                } else {
                    onOutgoingCallEnded(context, savedNumber ?: "", callStartTime, Date())
                }
                savedNumber = null
            }
        }
        lastState = state
    }

    abstract fun onIncomingCallReceived(ctx: Context, number: String, start: Date)

    abstract fun onIncomingCallAnswered(ctx: Context, number: String, start: Date)

    abstract fun onIncomingCallEnded(ctx: Context, number: String, start: Date?, end: Date)

    abstract fun onOutgoingCallStarted(context: Context, number: String?, start: Date)

    abstract fun onOutgoingCallEnded(ctx: Context, number: String, start: Date?, end: Date)

    abstract fun onMissedCall(ctx: Context, number: String, start: Date?)
}
