package com.albelio.backgrounds.hd.pixign;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.albelio.backgrounds.hd.pixign.Util.IabBroadcastReceiver;
import com.albelio.backgrounds.hd.pixign.Util.IabHelper;
import com.albelio.backgrounds.hd.pixign.Util.IabResult;
import com.albelio.backgrounds.hd.pixign.Util.Inventory;
import com.albelio.backgrounds.hd.pixign.Util.Purchase;
import com.albelio.backgrounds.hd.pixign.Util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets users pick a donation amount from a spinner and buy it through in-app billing. Amounts
 * already bought are left out of the list, and a thank-you dialog appears after the inventory
 * query that follows a successful purchase.
 */
public class DonateActivity extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {

    final String TAG = "DonateActivity";

    // SKUs of the donation products, in the order of the donate values
    public static final String SKU_PRODUCTS[] = {"1dollar","2dollar","3dollar","4dollar","5dollar","removeads"};

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;

    // Broadcast receiver for purchase update notifications
    IabBroadcastReceiver mBroadcastReceiver;

    Spinner sprDonate;
    Button btnDonate;

    boolean showThanksDialog = false;

    String[] donateValues;
    List<String> spinnerItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.donate_toolbar);
        ImageView imageLeft = (ImageView) toolbar.findViewById(R.id.imageLeftArrow);
        imageLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnDonate = (Button) findViewById(R.id.donateButton);
        sprDonate = (Spinner) findViewById(R.id.donateSpinner);

        donateValues = getResources().getStringArray(R.array.values_donate);

        invalidateList();

        // The app-specific public key used to verify purchase signatures
        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(DonateActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        btnDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String payload = "";

                    // The spinner may hide purchased amounts, so its position can differ from the
                    // index in donateValues. The label is mapped back to its index in
                    // donateValues, and that index picks the SKU. This relies on SKU_PRODUCTS
                    // being in the same order as values_donate.
                    int position = getPosition(spinnerItems.get(sprDonate.getSelectedItemPosition()));
                    String sku = SKU_PRODUCTS[position];

                    Log.d(TAG, "purchase item" + sku);
                    mHelper.launchPurchaseFlow(DonateActivity.this, sku, RC_REQUEST,
                            mPurchaseFinishedListener, payload);
            }
        });
    }

    /**
     * Rebuilds the spinner from donateValues, leaving out the indices stored as purchased. With no
     * stored indices, the full list is shown.
     */
    void invalidateList() {
        List<Integer> excludedeItemsNumbers = Util.loadListNumberOfPurchases(this);

        if(excludedeItemsNumbers == null || excludedeItemsNumbers.size() == 0) {
            // Arrays.asList gives a fixed-size view backed by donateValues, so spinnerItems must
            // not be added to on this branch.
            spinnerItems = Arrays.asList(donateValues);
        } else {
            spinnerItems = new ArrayList<>();
            for (int i = 0; i < donateValues.length; i++) {
                if(!excludedeItemsNumbers.contains(i)) {
                    spinnerItems.add(donateValues[i]);
                }
            }
        }

        // When every amount is excluded, the spinner is hidden and the button disabled. This keeps
        // the click handler from reading a selection that does not exist.
        if(spinnerItems.size() == 0) {
            sprDonate.setVisibility(View.GONE);
            btnDonate.setEnabled(false);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.donate_item, spinnerItems);

        sprDonate.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Returns the index of the first exact match in donateValues, or -1 when the label is absent.
     */
    int getPosition(String value) {
        for (int i = 0; i < donateValues.length; i++) {
            if (donateValues[i].equals(value)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Saves the "wallpaper_cool" type in the default shared preferences.
     */
    void setPremium() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("wallpaper_type", "wallpaper_cool").apply();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            if(Util.updateDonate(DonateActivity.this, inventory)) {
                setPremium();
            }

            // update UI accordingly
            invalidateList();

            // This flag is set only by a successful purchase. It is cleared after showing the
            // dialog, so later inventory refreshes stay silent.
            if(showThanksDialog) {
                showThanksDialog();
                showThanksDialog = false;
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // the thanks dialog is shown after the next inventory query
            showThanksDialog = true;
            }
    };

    public void showThanksDialog() {
        final View view = View.inflate(this, R.layout.dialog_about_us, null);

        final AlertDialog builder = new AlertDialog.Builder(this).setView(view).create();

        TextView tvContent = (TextView) view.findViewById(R.id.content);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.imageIcon);
        tvContent.setText(R.string.thanks_for_donation);
        tvContent.setGravity(Gravity.CENTER_HORIZONTAL);

        ivIcon.setImageResource(R.drawable.lionkid1);

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCanceledOnTouchOutside(true);

        // The width and height are set after show(). The dialog window's attributes are changed
        // only once it is showing.
        builder.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = builder.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when a purchases-updated broadcast arrives. It re-queries the inventory so the list
     * and premium state follow purchases made elsewhere.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }
}
