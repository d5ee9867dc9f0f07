/*
 * On a background thread, sends a GET to the URL that UrlConfig.getRatingUpUrl builds for the id
 * passed as first argument. The response is only logged, and the task returns nothing.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.os.AsyncTask;
import android.util.Log;

import com.albelio.backgrounds.hd.pixign.HttpRequests;
import com.albelio.backgrounds.hd.pixign.MineApplication;

public class RaitingUpAsyncTask extends AsyncTask<Long,Void,Void> {
    @Override
    protected Void doInBackground(Long... params) {
        Log.d("RaitingUpAsyncTask","id "+params[0]);
        String response= HttpRequests.httpGetRequest(UrlConfig.getInstance(
                MineApplication.getInstance()).getRatingUpUrl(params[0]));
        Log.d("RaitingUpAsyncTask","response "+response);
        return null;
    }
}
