// Stands in for com.fuck.Fuck, a class the app calls once (WelcomeActivity: Fuck.ModInfo(this))
// that is in no library or source here. Plain no-op stand-in: ModInfo does nothing.
package com.fuck;

import android.content.Context;

public class Fuck {

    public static void ModInfo(Context context) {
    }
}
