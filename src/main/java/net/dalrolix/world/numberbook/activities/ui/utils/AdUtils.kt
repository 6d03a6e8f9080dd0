package net.dalrolix.world.numberbook.activities.ui.utils

import android.content.Context
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest

object AdUtils {

    /**
     * Loads a native ad for adUnitId and puts it into the given template.
     */
    fun refreshAd(adFrame: TemplateView, context: Context, adUnitId: String) {
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd -> adFrame.setNativeAd(nativeAd) }
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }
}
