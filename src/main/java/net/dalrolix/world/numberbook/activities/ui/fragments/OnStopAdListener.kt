/*
 * Subclasses the ads listener and overrides only onAdLoaded, calling the parent.
 */
package net.dalrolix.world.numberbook.activities.ui.fragments

import com.google.android.gms.ads.AdListener

class OnStopAdListener : AdListener() {

    override fun onAdLoaded() {
        super.onAdLoaded()
    }
}
