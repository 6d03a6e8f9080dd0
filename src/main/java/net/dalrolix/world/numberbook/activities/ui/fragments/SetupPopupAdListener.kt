/*
 * Subclasses the ads listener and overrides only onAdClosed, calling the parent.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import com.google.android.gms.ads.AdListener

class SetupPopupAdListener : AdListener() {

    override fun onAdClosed() {
        super.onAdClosed()
    }
}
