// Stand-in for the Google Mobile Ads entry point (com.google.android.gms.ads): there is no ad SDK to set up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
