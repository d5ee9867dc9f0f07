// Stand-in for the Google Play In-app Billing sample's IabBroadcastReceiver (TrivialDrive
// util, not served as a package): passes a "purchases updated" broadcast on to its listener.
package com.albelio.backgrounds.hd.pixign.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "IabBroadcastReceiver";

    /** Told when the purchases may have changed. */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + (intent == null ? null : intent.getAction()));
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
