/*
 * Turns loader result broadcasts into calls on six abstract callbacks that a subclass implements.
 * onReceive reads request_code and base_request_code from the intent and treats the no-internet,
 * no-response and parse-error base codes as failures. For any other base code it dispatches on the
 * request code: 1 for category data, 2 for search data and 3 for updated likes.
 */
package com.albelio.backgrounds.hd.pixign.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.service.LoaderService;

public abstract class DataBroadCastReceiver extends BroadcastReceiver {

    static final String TAG="DataBroadCastReceiver";
    /**
     * Gates only the data-loaded message sent through log; the other onReceive messages are logged
     * either way.
     */
    private boolean enableLogging=false;

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public void setEnableLogging(boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG,"onReceive");

        int requestCode = intent.getIntExtra("request_code",0);

        // Runs before any error check, so request codes 0, 1 and 2, including a missing extra that
        // defaults to 0, refresh the UI even when the load failed.
        if (requestCode<3)
            updateUi();

        int baseRequestCode =intent.getIntExtra("base_request_code",-2);



        Log.d(TAG,"request code "+requestCode);
        Log.d(TAG,"base request code"+baseRequestCode);

        if (baseRequestCode==LoaderService.ERROR_CODE_NO_INTERNET
                || baseRequestCode==LoaderService.ERROR_CODE_NO_RESPONSE
                || baseRequestCode==Util.CODE_ERROR_PARSE) {

            Log.d(TAG,"no connection, code "+baseRequestCode);

            // A parse error gets neither callback, only the log line above.
            if (baseRequestCode==LoaderService.ERROR_CODE_NO_INTERNET)
                onNoInternet();
            else if (baseRequestCode==LoaderService.ERROR_CODE_NO_RESPONSE)
                onNoResponse();
        }
        else {
            if (requestCode == 1) {

                // More pages are assumed only for a nonzero, non-empty-page code that is a
                // multiple of 200: 200 or 400 gives true, while 0 or 150 gives false.
                boolean hasNext=baseRequestCode!=Util.CODE_EMPTY_PAGE
                        && baseRequestCode!=0
                        && baseRequestCode%200==0;

                int category = intent.getIntExtra("category_id",0);
                int page = intent.getIntExtra("page",1);
                // Missing extras fall back to category 0, page 1 and the first tab.
                boolean fromFirstTab=intent.getBooleanExtra("from_first_tab",true);
                log("data loaded category"+category+ "page"+page);
                onCategoryDataLoaded(category,page,hasNext,fromFirstTab);

            } else if (requestCode == 2) {


                boolean hasNext=baseRequestCode!=Util.CODE_EMPTY_PAGE
                        && baseRequestCode!=0
                        && baseRequestCode%200==0;

                int page = intent.getIntExtra("page",1);

                // Only a first page with an empty-page or zero code reports no results: page 1
                // with code 0 gives false, while page 3 with code 0 still gives true.
                boolean hasResults=page!=1
                        || (baseRequestCode!=Util.CODE_EMPTY_PAGE && baseRequestCode!=0);

                onSearchDataLoaded(page,hasResults,hasNext);

            } else if (requestCode == 3) {
                onLikesUpdated();
            }
        }

    }

    void log(String msg){
        if (enableLogging)
            Log.d(TAG,msg);
    }


    public abstract void onCategoryDataLoaded(int cat_id,int page, boolean hasMore,boolean fromFirst);
    public abstract  void onSearchDataLoaded(int page,boolean hasResults, boolean hasMore);
    public abstract void onNoInternet();
    public abstract void onNoResponse();
    public abstract void onLikesUpdated();
    public abstract  void updateUi();
}
