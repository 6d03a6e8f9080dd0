// Stands in for Google Mobile Ads' AdRequest (play-services-ads, not served here): a request
// with nothing in it; test devices are accepted and not used.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
