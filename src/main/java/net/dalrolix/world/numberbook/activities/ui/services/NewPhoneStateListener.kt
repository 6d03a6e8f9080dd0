package net.dalrolix.world.numberbook.activities.ui.services

import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

/**
 * Call-state listener of NewCallReceiver. A ringing call hands its number to HttpService, which
 * looks it up and shows the result; the other states need nothing here.
 */
class NewPhoneStateListener : PhoneStateListener() {

    fun onCallStateChanged(context: Context, state: Int, number: String) {
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            Log.e("state", "ringing")
            val intent = Intent(context, HttpService::class.java)
            intent.putExtra("number", number)
            // HttpService goes foreground in onCreate from API 26, so it is started as a
            // foreground service there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
