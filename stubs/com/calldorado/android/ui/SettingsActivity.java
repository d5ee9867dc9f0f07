// Stand-in for com.calldorado.android.ui.SettingsActivity (the Calldorado caller-ID SDK's
// settings screen, not served as a package): a plain screen saying what it stands in for.
package com.calldorado.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class SettingsActivity extends Activity {

    private static final String TAG = "CalldoradoSettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: caller-ID settings stand-in");
        TextView text = new TextView(this);
        text.setText("Caller-ID settings (Calldorado stand-in): "
                + "no caller-ID service is installed in this build.");
        text.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        text.setPadding(padding, padding, padding, padding);
        setContentView(text);
    }
}
