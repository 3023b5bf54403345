// Stand-in for the Google Mobile Ads listener (com.google.android.gms.ads). Neither method is ever
// called, since no ad is ever loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
