// Stands in for the hidden platform interface com.android.internal.telephony.ITelephony, which
// the app gets by reflection (TelephonyManager.getITelephony) to end calls. Robolectric's
// android-all 15 copy has no endCall(), so this compile-time copy declares what the app calls.
// Under Robolectric the sandbox loads android-all's copy instead of this one, except under
// CallsTest's runner, which has the sandbox take this copy from the app's classes.
package com.android.internal.telephony;

public interface ITelephony {

    boolean endCall();
}
