// Stands in for Facebook Audience Network's banner AdView (not served here): an empty view;
// loadAd has no listener to tell, so it does nothing.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }
}
