/*
 * Downloads one page of wallpapers, for a single category or for all categories when the category
 * is 0. It parses the page through Util.parseToJsonArrays and then broadcasts
 * INTENT_INVALIDATE_CONTENT with a success flag and the parsed count. Each loadToBase call builds
 * its own AsyncTask, so calls can repeat, and the broadcast goes out from onPostExecute on the
 * main thread.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.albelio.backgrounds.hd.pixign.HttpRequests;

public class LoaderData {
    Context context;

    public static String[] wallsTables={"myWalls1", "myWalls2","myWalls3", "myWallsSearch"};
    final String TAG="LoaderData";
    public static final String INTENT_SUCCESS="is_success";
    public static final String INTENT_COUNT="count_intent";
    public static final String INTENT_INVALIDATE_CONTENT="invalidate_content";




    public LoaderData(Context context){
        this.context=context;
    }


    public void loadToBase(int category,int page){

       AsyncTask<Integer,Void,Boolean> loaderTask=new AsyncTask<Integer,Void,Boolean>(){
            // Written in the background and read in onPostExecute; it stays 0 when there is no
            // connection or the request returns nothing.
            int count=0;

            @Override
            protected Boolean doInBackground(Integer... params) {
                Log.d(TAG,"loading in progress");
                    // No connection ends the task with success false and count 0.
                    if(!Util.isConnected(context)) return false;
                    int category=params[0];
                    int page=params[1];

                String url="";
                if(category==0){//return all
                    url= UrlConfig.getInstance(context).getAllCategoriesUrl(page);
                }
                else{
                    url= UrlConfig.getInstance(context).getOneCategoryUrl(category,page);
                }
                String entity= HttpRequests.httpGetRequest(url);
                // A null body from HttpRequests is reported as a failure, with no parsing.
                if(entity==null)return false;
                else{
                    Util u=new Util();
                    count=u.parseToJsonArrays(entity,category,page);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                Log.d(TAG,"loading complete "+success);
                sendInvalidateContentIntent(success,count);
            }
        };
        loaderTask.execute(category,page);
    }

    /**
     * Sent on failure as well, so listeners always learn that the load ended.
     */
    private void sendInvalidateContentIntent(boolean success,int count){
        Intent intent=new Intent(INTENT_INVALIDATE_CONTENT);
        intent.putExtra(INTENT_SUCCESS,success);
        intent.putExtra(INTENT_COUNT,count);
        context.sendBroadcast(intent);

    }

}
