// Stand-in for the Google Play In-app Billing sample's IabHelper (TrivialDrive util, not served
// as a package). There is no billing service behind it, so it answers "unpaid": setup succeeds,
// the inventory holds no purchases and a purchase flow fails. Results reach the listeners on the
// main looper, as the real helper's do. Only a test's own call to the static *ForTest hooks can
// add an owned purchase or let the next purchase flow succeed. No key or signature is checked.
package com.albelio.backgrounds.hd.pixign.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    private static final String TAG = "IabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /** Test-only state: SKUs owned, and whether the next purchase flow succeeds. */
    private static final Set<String> ownedSkus = new LinkedHashSet<>();
    private static boolean nextPurchaseSucceeds;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupStarted;
    private boolean setupDone;

    // The purchase flow in progress, if any.
    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;
    private String purchaseSku;
    private String purchasePayload;

    public IabHelper(Context context, String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
        Log.d(TAG, "IabHelper stand-in created for " + context.getPackageName()
                + " (key of " + (base64PublicKey == null ? 0 : base64PublicKey.length())
                + " chars kept, not checked)");
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (setupStarted) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupStarted = true;
        logDebug("Starting in-app billing setup (stand-in).");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                logDebug("Setup done.");
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        logDebug("Querying inventory.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing setup gives an error result here; the real helper throws
                // IllegalStateException instead.
                if (!setupDone) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                            "IAB helper is not set up. Can't perform queryInventory."), null);
                    return;
                }
                Inventory inventory = new Inventory();
                for (String sku : ownedSkusSnapshot()) {
                    inventory.addPurchase(new Purchase(sku, "", 0L));
                }
                logDebug("Inventory: " + inventory);
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Starts buying the sku. No purchase screen exists, so the flow ends on the main looper
     * (or earlier through handleActivityResult with its request code): it fails unless a test
     * called letNextPurchaseSucceedForTest().
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("launchPurchaseFlow " + sku + " request " + requestCode);
        // A missing setup or a flow in progress gives an error result; the real helper throws
        // IllegalStateException.
        if (!setupDone || purchaseListener != null) {
            final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, !setupDone
                    ? "IAB helper is not set up. Can't perform launchPurchaseFlow."
                    : "Another purchase flow (" + purchaseSku + ") is in progress.");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(result, null);
                }
            });
            return;
        }
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = extraData;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishPurchaseFlow(true);
            }
        });
    }

    /** True when the result belongs to the purchase flow in progress, which it then ends. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // The data intent is ignored; the real helper reads the purchase JSON and signature from
        // it.
        logDebug("handleActivityResult for the purchase flow, resultCode " + resultCode);
        finishPurchaseFlow(resultCode == Activity.RESULT_OK);
        return true;
    }

    private void finishPurchaseFlow(boolean confirmed) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (listener == null) {
            return; // already ended through handleActivityResult
        }
        String sku = purchaseSku;
        purchaseListener = null;
        purchaseSku = null;
        if (!confirmed) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "User canceled."), null);
            return;
        }
        boolean succeed;
        synchronized (IabHelper.class) {
            succeed = nextPurchaseSucceeds;
            nextPurchaseSucceeds = false;
            if (succeed) {
                ownedSkus.add(sku);
            }
        }
        if (succeed) {
            Purchase purchase = new Purchase(sku, purchasePayload, System.currentTimeMillis());
            Log.d(TAG, "Purchase of " + sku + " succeeded (allowed by the test)");
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                    "Success"), purchase);
        } else {
            Log.d(TAG, "Purchase of " + sku + " failed: no billing service behind the stand-in");
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Purchase of " + sku + " not possible: no billing service"), null);
        }
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }

    private static List<String> ownedSkusSnapshot() {
        synchronized (IabHelper.class) {
            return new ArrayList<>(ownedSkus);
        }
    }

    /** Test only: the inventory then holds a purchase of this sku. */
    public static void addPurchaseForTest(String sku) {
        synchronized (IabHelper.class) {
            ownedSkus.add(sku);
        }
    }

    /** Test only: the next purchase flow succeeds, records the purchase and returns it. */
    public static void letNextPurchaseSucceedForTest() {
        synchronized (IabHelper.class) {
            nextPurchaseSucceeds = true;
        }
    }

    /** Test only: back to unpaid, no purchases and failing purchase flows. */
    public static void resetForTest() {
        synchronized (IabHelper.class) {
            ownedSkus.clear();
            nextPurchaseSucceeds = false;
        }
    }
}
