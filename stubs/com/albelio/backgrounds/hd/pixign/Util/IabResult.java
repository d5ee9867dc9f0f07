// Stand-in for the Google Play In-app Billing sample's IabResult (TrivialDrive util, not served
// as a package): the outcome of a billing operation of the IabHelper stand-in.
package com.albelio.backgrounds.hd.pixign.Util;

public class IabResult {

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
