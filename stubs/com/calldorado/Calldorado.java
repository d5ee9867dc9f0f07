// Stand-in for com.calldorado.Calldorado (the Calldorado caller-ID SDK, not served as a
// package): starting the SDK only logs, there is no caller-ID service behind it.
package com.calldorado;

import android.content.Context;
import android.util.Log;

public class Calldorado {

    private static final String TAG = "Calldorado";

    public static void startCalldorado(Context context) {
        Log.d(TAG, "startCalldorado for " + context.getPackageName()
                + ": stand-in, no caller-ID service is started");
    }
}
