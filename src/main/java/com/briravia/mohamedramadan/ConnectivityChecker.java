/*
 * One static flag is shared by every receiver instance. It is set from each connectivity broadcast
 * and read through isConnected().
 */
package com.briravia.mohamedramadan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Declared in the manifest for CONNECTIVITY_CHANGE; keeps the last state it was told,
 * connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    /**
     * volatile, so a write from onReceive on the main thread is seen by readers on any thread.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
