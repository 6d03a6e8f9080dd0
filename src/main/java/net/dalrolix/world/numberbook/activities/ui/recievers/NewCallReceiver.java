/*
 * On each phone-state broadcast, registers the shared listener for call-state changes, reads the
 * number and state extras, and turns the state string into a TelephonyManager call-state constant.
 * When a number is present, it passes the context, that state and the number to the listener's
 * three-argument onCallStateChanged.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.dalrolix.world.numberbook.activities.ui.services.NewPhoneStateListener;

public class NewCallReceiver extends BroadcastReceiver {
    // One listener for every broadcast: registering it again replaces its registration.
    private static final NewPhoneStateListener customPhoneListener = new NewPhoneStateListener();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("intent ", "Action" + intent.getAction());
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        String callState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        // Any state string not matched below counts as idle.
        final int state;
        if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE))
            state = TelephonyManager.CALL_STATE_IDLE;
        else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        else if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING))
            state = TelephonyManager.CALL_STATE_RINGING;
        else
            state = TelephonyManager.CALL_STATE_IDLE;
        // A null or empty number ends the broadcast after registration. For example, "RINGING"
        // with a number sends CALL_STATE_RINGING and that number on.
        if (incomingNumber != null && !"".equals(incomingNumber))
            customPhoneListener.onCallStateChanged(context, state, incomingNumber);
    }
}
