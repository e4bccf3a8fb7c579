package com.sm3.myCom.Listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told by the application when the device is online again (extra "networkInfo"). The syncs it starts
 * (the feed and the online shops) are not in the build yet, so for now it takes the news and does nothing.
 */
public class InternetStateReceiver extends BroadcastReceiver {
    /**
     * Does nothing. The intent and its "networkInfo" extra are never read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
