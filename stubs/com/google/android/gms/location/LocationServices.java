// Stand-in for Google Play services' location entry point (com.google.android.gms.location): hands out
// a FusedLocationProviderClient backed by the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
