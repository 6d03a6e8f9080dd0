package net.dalrolix.world.numberbook.activities.ui.newrelease

import android.view.View
import android.widget.LinearLayout

import com.google.android.gms.ads.AdListener

/**
 * Shows the banner's container once its ad has loaded.
 */
class AddViewAdListener(private val container: LinearLayout) : AdListener() {

    override fun onAdLoaded() {
        super.onAdLoaded()
        container.visibility = View.VISIBLE
    }
}
