// Stand-in for the Google Play In-app Billing sample's Purchase (TrivialDrive util, not served
// as a package): one owned item of the IabHelper stand-in. Purchases exist only when a test
// adds them (see IabHelper's test hooks).
package com.albelio.backgrounds.hd.pixign.Util;

public class Purchase {

    private final String sku;
    private final String developerPayload;
    private final long purchaseTime;

    /**
     * Takes the sku as given; the real Purchase parses the purchase JSON from Play.
     */
    Purchase(String sku, String developerPayload, long purchaseTime) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", payload=" + developerPayload
                + ", time=" + purchaseTime + "}";
    }
}
