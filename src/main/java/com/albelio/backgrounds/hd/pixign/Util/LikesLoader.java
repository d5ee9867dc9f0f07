/*
 * Fetches the server's list of liked wallpapers on a background thread and mirrors it into the
 * in-memory LikeKeys set and the Realm favorites category. parseLikes reports the outcome with a
 * "ready" broadcast carrying request_code 3. Its base_request_code is 0 when there was no response
 * and likes were rebuilt from the local cache, 1 after a successful save, or 2 when the JSON could
 * not be parsed.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.albelio.backgrounds.hd.pixign.MineApplication;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;

import io.realm.Realm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesLoader {
    Context context=MineApplication.getInstance();
    final String TAG="LikesLoader";

    public LikesLoader(){

    }


    /**
     * An AsyncTask instance runs only once, so load can be called once per LikesLoader; a second
     * call throws IllegalStateException.
     */
    private AsyncTask<String,Void,Void> loaderTask=new AsyncTask<String,Void,Void>(){
        @Override
        protected Void doInBackground(String... params) {
            Log.d(TAG,"load likes");
            // The parameter is appended unencoded to the favorites URL from UrlConfig.
            String url= UrlConfig.getInstance(context).getFavoritesUrl()+params[0];
            String response=Util.getResponse(context,url);
            parseLikes(response);
            return null;
        }
    };
    public void load(String param){
        loaderTask.execute(param);

    }




    //response from get, save them to Database
    private int parseLikes(String response){
        // Ids are only ever added to LikeKeys here, on both paths; none are removed.
        Log.d(TAG,"response is "+response);
       LikeKeys keys=LikeKeys.getInstance();
        Intent intent=new Intent("com.albelio.backgrounds.hd.pixign.ready");
        intent.putExtra("request_code", 3);
        int count=0;
        try {
            // With no response, LikeKeys is filled from the favorites rows already stored, and
            // nothing is written to Realm.
            if(response==null){

                //return from Database
                List<WallpaperItem> items=MyDatabaseHelper.getWallpapers(context, Util.FAVORITES_CAT);
                for(WallpaperItem i:items){
                    keys.addLike(i.getId());
                }
                intent.putExtra("base_request_code", 0);
                context.sendBroadcast(intent);
                return 0;
            }else{//response!=null



                JSONArray j=new JSONArray(response);
                // Also the return value: the number of entries in the server list.
                count=j.length();
                // Old favorites are removed in the transaction that writes the new list, so the
                // cache holds only the latest server copy, or the old one if the list is malformed.
                Realm realm = Realm.getInstance(MineApplication.getInstance());
                realm.beginTransaction();
                try {
                    realm.where(WallpaperItem.class).equalTo("category", Util.FAVORITES_CAT).findAll().clear();
                    for(int i=0;i<count;i++){
                        JSONObject obj=j.getJSONObject(i);
                        int id=obj.getInt("id");
                        keys.addLike(id);
                        //copy to Realm database
                                      WallpaperItem item = realm.createObject(WallpaperItem.class);

                        item.setCategory(Util.FAVORITES_CAT);

                        // tags is optional; the first tag becomes an empty string when the array
                        // is empty.
                        if(obj.has("tags")) item.setTagsStr(obj.getJSONArray("tags").toString());
                        if(obj.has("tags")) item.setFirstTag(obj.getJSONArray("tags").optString(0, ""));
                                      item.setId(id);
                                      // Unlike tags, author, url, file and license are required,
                                      // and getString or getInt throws JSONException when one is
                                      // missing.
                                      item.setAuthor(obj.getString("author"));
                        if(!obj.getString("url").contains("://"))item.setUrlAll("http://"+obj.getString("url"));
                        else item.setUrlAll(obj.getString("url"));
                                      item.setFilename(obj.getString("file"));
                                      item.setLicense(obj.getInt("license"));
                    }
                    realm.commitTransaction();
                } catch (JSONException e) {
                    realm.cancelTransaction();
                    throw e;
                } finally {
                    realm.close();
                }

                intent.putExtra("base_request_code", 1);
                SharedPreferences sp=context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit=sp.edit();
                // This flag in the "preferences" file is set only on the successful save path.
                edit.putBoolean("likes_updated",true).apply();
                // The broadcast follows the commit, so receivers find the new rows in Realm.
                context.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Ids added to LikeKeys before the failing entry stay there, even though the Realm
            // transaction was cancelled.
            intent.putExtra("base_request_code", 2);
            context.sendBroadcast(intent);
            count=0;
        }
        // The server's entry count on success, and 0 on both the cached and the failed paths.
        return count;
    }
}
