package com.sm3.MDNew.ygn;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: a device with Google Play services, as the phones the app is made for (Robolectric has none). */
@Implements(GoogleApiAvailability.class)
public class GooglePlayDevice {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
