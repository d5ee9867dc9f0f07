/*
 * Loads wallpaper data for a category page or a tag search in the background and announces
 * completion with a READY broadcast. A start intent carries the category id, page and optional
 * search text; onStartCommand turns these into a URL and runs a LoaderDataTask. The task fetches
 * JSON, hands it to Util for parsing, and broadcasts a request code plus a result or error code.
 * Starting a new request cancels any unfinished task held in the shared task field.
 */
package com.albelio.backgrounds.hd.pixign.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.albelio.backgrounds.hd.pixign.MineApplication;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.UrlConfig;
import com.albelio.backgrounds.hd.pixign.Util.Util;

public class LoaderService extends Service {

    public static final String REQUEST_CODE = "request_code";
    public static final String BASE_REQUEST_CODE = "base_request_code";
    public static final String PAGE = "page";
    public static final String CAT_ID = "category_id";
    public static final String READY = "com.albelio.backgrounds.hd.pixign.ready";

    /**
     * The error codes are 1048576 and 1048577, sent in BASE_REQUEST_CODE in place of a parse
     * result.
     */
    public static final int ERROR_CODE_NO_INTERNET = 1 << 20;
    public static final int ERROR_CODE_NO_RESPONSE = (1 << 20) + 1;

    public static final String SEARCH_TAG = "search_tag";
    public static final String LOAD_FIRST_TAB = "from_first_tab";
    final String TAG = "LoaderService";

    private LoaderDataTask task;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Without an intent there are no extras to read, so only the default start result is
        // returned.
        if (intent == null)
            return super.onStartCommand(null, flags, startId);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Missing extras fall back to category 0 and page 1.
            int catId = extras.getInt(CAT_ID, 0);
            int page = extras.getInt(PAGE, 1);
            // Cancelling the older unfinished task keeps its onPostExecute from broadcasting a
            // result for a superseded request.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
                task.cancel(true);
            task = new LoaderDataTask();
            // category id 65535 marks a search request
            if (catId == Util.SEARCH_CAT) {
                task.setIsSearch(true);
                String searchText = extras.getString(SEARCH_TAG, "");
                // Task arguments are ordered URL, category id, page, matching the casts in
                // doInBackground.
                task.execute(UrlConfig.getInstance(LoaderService.this)
                        .getSearchByTagUrl(searchText, page), catId, page);
            } else {
                task.setFromFirstTab(extras.getBoolean(LOAD_FIRST_TAB, true));
                task.execute(UrlConfig.getInstance(LoaderService.this)
                        .getCategoryUrl(catId, page), catId, page);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers filter on READY and read these extras; requestCode tells category loads (1) from
     * searches (2).
     */
    public static void sendResponseIntent(Context context, int requestCode, int baseRequestCode, int catId, int page, boolean fromFirstTab) {
        Intent response = new Intent(READY);
        response.putExtra(REQUEST_CODE, requestCode);
        response.putExtra(BASE_REQUEST_CODE, baseRequestCode);
        response.putExtra(LOAD_FIRST_TAB, fromFirstTab);
        response.putExtra(CAT_ID, catId);
        response.putExtra(PAGE, page);
        context.sendBroadcast(response);
    }

    class LoaderDataTask extends AsyncTask<Object, Void, Integer> {
        int page, catId;
        private boolean isSearch = false;
        private boolean fromFirstTab = true;


        @Override
        protected void onPreExecute() {
            // With no connection an error broadcast goes out at once, and cancelling keeps
            // onPostExecute from sending a second one.
            if (!Util.isConnected(MineApplication.getInstance().getApplicationContext())) {
                sendResponseIntent(MineApplication.getInstance(), 1, ERROR_CODE_NO_INTERNET, 0, 0, fromFirstTab);
                cancel(true);
            }
            Log.d(TAG, "getBaseRequest connection" + Util.isConnected(MineApplication.getInstance().getApplicationContext()));
        }

        @Override
        protected Integer doInBackground(Object... arg) {
            Log.d(TAG, "new request " + arg[0]);
            String json = Util.getResponse(MineApplication.getInstance(), (String) arg[0]);
            // A null body is reported as no response while connected, otherwise as no internet.
            if (json == null)
                return Util.isConnected(MineApplication.getInstance()) ? ERROR_CODE_NO_RESPONSE : ERROR_CODE_NO_INTERNET;
            page = (int) arg[2];
            if (isSearch) {
                // Rows stored under the search category are cleared before each search parse, so
                // new results replace the old ones.
                MyDatabaseHelper.removeCatIdData(MineApplication.getInstance(), Util.SEARCH_CAT);
                return new Util().parseToSearchJsonArray(json, page);
            } else {
                // catId is set only here, so search broadcasts carry category 0.
                catId = (int) arg[1];
                return new Util().parseToJsonArrays(json, catId, page);
            }
        }

        @Override
        protected void onPostExecute(Integer response) {
            // The response is the parser's return value or one of the two error codes.
            sendResponseIntent(MineApplication.getInstance(), isSearch ? 2 : 1, response, catId, page, fromFirstTab);
        }

        public void setIsSearch(boolean isRequestFromSearch) {
            isSearch = isRequestFromSearch;
        }

        public void setFromFirstTab(boolean fromFirstTab) {
            this.fromFirstTab = fromFirstTab;
        }
    }
}
