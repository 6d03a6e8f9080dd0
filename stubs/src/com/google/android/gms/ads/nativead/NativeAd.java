// Stands in for Google Mobile Ads' NativeAd (play-services-ads, not served here): a loaded
// native ad with nothing in it, and the listener that receives one.
package com.google.android.gms.ads.nativead;

public class NativeAd {

    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
