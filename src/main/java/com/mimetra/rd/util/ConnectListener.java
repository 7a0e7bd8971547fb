/*
 * Reads the active network on every broadcast it receives and logs its type name when it is
 * connected. No active network, or one that is not connected, is logged as disconnected.
 */
package com.mimetra.rd.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Registered by RDMainUnityActivity for CONNECTIVITY_ACTION while it is resumed; logs each change.
 */
public class ConnectListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            Log.i("ConnectListener", "connected: " + info.getTypeName());
        } else {
            Log.i("ConnectListener", "disconnected");
        }
    }
}
