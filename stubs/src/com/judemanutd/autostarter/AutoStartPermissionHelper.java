// Stands in for AutoStarter's AutoStartPermissionHelper (com.judemanutd.autostarter, library not
// served here): it answers as on a phone that has no maker's auto-start screen.
package com.judemanutd.autostarter;

import android.content.Context;

public class AutoStartPermissionHelper {

    private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

    public static AutoStartPermissionHelper getInstance() {
        return INSTANCE;
    }

    /** No auto-start screen on this phone. */
    public boolean isAutoStartPermissionAvailable(Context context) {
        return false;
    }

    /** There is no auto-start screen to open. */
    public boolean getAutoStartPermission(Context context) {
        return false;
    }
}
