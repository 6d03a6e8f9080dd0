// Stands in for Google Mobile Ads' LoadAdError (play-services-ads, not served here): the type of
// a failed load; the stand-in ads always load, so none is made.
package com.google.android.gms.ads;

public class LoadAdError {
}
