/*
 * Static helpers for the wallpaper app's disk, wallpaper and network work, all reaching the
 * application context through MineApplication.getInstance(). The base and search fetches run on
 * AsyncTasks and report back only through a broadcast with action READY: REQUEST_CODE tells which
 * fetch finished (1 for base, 2 for search), and BASE_REQUEST_CODE carries either the count
 * returned by the Util parsers or an error code. Wallpaper setting decodes an image file and falls
 * back to a bundled default on failure. Likes are sent to the server and then toggled in a
 * comma-separated preference list.
 */
package com.albelio.backgrounds.hd.pixign;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.Util.Utilities;

import java.io.File;
import java.io.IOException;

public class HttpRequests {
    private static final String TAG = "HttpRequests";
    /**
     * Shared decode buffer for changeWallpapers; it is recycled right after a successful
     * setBitmap, so it must not be reused afterwards.
     */
    private static Bitmap bitmapCrop;
    public static final String READY = "com.albelio.backgrounds.hd.pixign.ready";

    public static final String REQUEST_CODE = "request_code";
    public static final String BASE_REQUEST_CODE = "base_request_code";
    public static final String SPECIAL_TAG = "special_tag";
    public static final String SPEC_TAG = "spec_tag";
    public static final String SP_TAG = "sp_tag";
    public static final String LOG = "minelog";
    /**
     * Error codes sent in BASE_REQUEST_CODE; a search that returns an empty JSON array sends -3
     * instead.
     */
    public static final int ERROR_CODE_NO_INTERNET = 1048576;
    public static final int ERROR_CODE_NO_RESPONSE = 1048577;
    private static MyDatabaseHelper helper;

    public static final String INT_TAG = "int_tag";

    public static void changeToDefaultWallpaper() {
        Context mContext = MineApplication.getInstance().getApplicationContext();
        Toast.makeText(mContext, R.string.wifi_disabled, Toast.LENGTH_SHORT).show();
        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(MineApplication.getInstance().getApplicationContext());
        try {
            myWallpaperManager.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.hd_wallpaper_default));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean changeWallpapers(String bitmapAbsPath) {
        boolean success = false;
        WallpaperManager myWallpaperManager
                = WallpaperManager.getInstance(MineApplication.getInstance().getApplicationContext());
        // decodeFile yields null for a missing or undecodable file, which is reported as false
        // below rather than as an exception.
        bitmapCrop = BitmapFactory.decodeFile(bitmapAbsPath);
        try {
            if (bitmapCrop == null) {
                Log.e(SPEC_TAG, "HttpRequests changeWallpapers bitmap null from path: " + bitmapAbsPath);
            } else {
                myWallpaperManager.setBitmap(bitmapCrop);
                Log.d(SPEC_TAG, "HttpRequests changeWallpapers bitmap from path: " + bitmapAbsPath);
                bitmapCrop.recycle();
                success = true;
            }
        } catch (IOException e) {
            // If the system refuses the bitmap, the bundled default wallpaper is applied, and the
            // method still returns false.
            changeToDefaultWallpaper();
            e.printStackTrace();
        }

        return success;
    }

    public static int removeAllImagesFromDirectory(String albumName) {
        int counter = 0;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        File[] files = dir.listFiles();
        // listFiles returns null when the album does not exist or is not a directory, so nothing
        // is deleted and 0 is returned.
        if (files == null) return counter;
        for (File myFile : files) {
            // The .nomedia marker is kept so the folder stays hidden from the media scanner after
            // it is emptied.
            if (myFile.getName().equals(".nomedia")) continue;
            if (myFile.delete()) {
                counter++;
            }
        }
        Log.d(LOG, "count deleted from directory files = " + counter);

        return counter;
    }

    public static void removeImageFromDirectory(String photoName) {
        Log.d(TAG, "removeImageFromDirectory");
        File videoStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "EmojiAnimations");
        File outputFile = new File(videoStorageDir, photoName);
        boolean ifExists = outputFile.exists();
        boolean ifDeleted = outputFile.delete();
        Log.d(SPEC_TAG, "delete from disk: " + outputFile.toString() + " ifExists: " + ifExists + " ifDeleted: " + ifDeleted);
    }

    public static File getAlbumStorageDir(String albumName) {
        // Get the album directory inside the public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the directory already exists, so this log does not by
        // itself mean failure; the File is returned either way.
        if (!file.mkdirs()) {
            Log.d("mylog", "Directory not created");
        }
        // create .nomedia file
        File fileNoMedia = new File(file, ".nomedia");
        try {
            // createNewFile returns false without throwing when the marker already exists, so
            // repeated calls are harmless.
            fileNoMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    public static void getBaseRequest(String query, final int catId, final int pageNumber) {
        new AsyncTask<String, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                // With no connection, the receiver gets the no-internet code at once. Cancelling
                // makes AsyncTask call onCancelled instead of onPostExecute, so no second
                // broadcast follows.
                if(!Util.isConnected(MineApplication.getInstance().getApplicationContext())) {
                    sendResponseIntent(MineApplication.getInstance(), 1, ERROR_CODE_NO_INTERNET);
                    cancel(true);
                }

                Log.d(TAG, "getBaseRequest connection" + Util.isConnected(MineApplication.getInstance().getApplicationContext()));
            }

            @Override
            protected Integer doInBackground(String... params) {
                    Log.d("request get data base", params[0]);
                    String response = Util.getResponse(MineApplication.getInstance(), params[0]);

                // A null response is split by a second connectivity check: if still connected, the
                // server is blamed (NO_RESPONSE); otherwise the connection was lost during the
                // call (NO_INTERNET).
                if(response == null) {
                    if (Util.isConnected(MineApplication.getInstance())) {
                        return ERROR_CODE_NO_RESPONSE;
                    } else {
                        return ERROR_CODE_NO_INTERNET;
                    }
                } else {
                    // catId and pageNumber are captured from the enclosing call; the parser's
                    // integer result is broadcast unchanged by onPostExecute.
                    return new Util().parseToJsonArrays(response, catId, pageNumber);
                }
            }

            @Override
            protected void onPostExecute(Integer i) {
                sendResponseIntent(MineApplication.getInstance(), 1, i);
            }

        }.execute(query);
    }

    /**
     * request identifies the caller type (1 base, 2 search) and i is the result or error code;
     * receivers must filter on the READY action.
     */
    public static void sendResponseIntent(Context appContext, int request, int i) {
        Intent intentBaseRequest = new Intent(READY);
        intentBaseRequest.putExtra(REQUEST_CODE, request);
        intentBaseRequest.putExtra(BASE_REQUEST_CODE, i);
        appContext.sendBroadcast(intentBaseRequest);
    }

    public static void getSearchRequest(String query, final int mPageCount) {
        Log.d("s_tag", "loadSearchPage getSearchRequest");
        new AsyncTask<String, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                if(!Util.isConnected(MineApplication.getInstance().getApplicationContext())) {
                    sendResponseIntent(MineApplication.getInstance(), 2, ERROR_CODE_NO_INTERNET);
                    cancel(true);
                }
            }

            @Override
            protected Integer doInBackground(String... params) {
                Log.d("request get data base", params[0]);
                String response = Util.getResponse(MineApplication.getInstance(), params[0]);
                if(response == null) {
                    if (Util.isConnected(MineApplication.getInstance())) {
                        return ERROR_CODE_NO_RESPONSE;
                    } else {
                        return ERROR_CODE_NO_INTERNET;
                    }
                } else {
                    // An empty JSON array is reported as -3 so listeners can tell "no results"
                    // apart from a failure.
                    if(response.equals("[]")) return -3;
                    return new Util().parseToSearchJsonArray(response, mPageCount);
                }
            }

            @Override
            protected void onPostExecute(Integer i) {
                sendResponseIntent(MineApplication.getInstance(), 2, i);
            }

        }.execute(query);
    }

    public static void launchAsyncLike(Long id) {
        Log.d(TAG, "like " + id);
        // The id goes through the constructor, so execute() passes no params and doInBackground
        // ignores its varargs.
        AsyncLike asyncLike = new AsyncLike(MineApplication.getInstance().getApplicationContext(), id);
        asyncLike.execute();
    }

    public static class AsyncLike extends AsyncTask<Long, Void, Void> {
        private Context mContext;
        private Long id;

        public AsyncLike(Context applicationContext, Long id) {
            mContext = applicationContext;
            this.id = id;
        }

        @Override
        protected Void doInBackground(Long... params) {
            try {
                // The like URL is the server config's URL for this id with the user's email
                // appended.
                String url = MineApplication.getInstance().getServerConfig().getLikeUrl(id) + Util.getUserEmail(mContext);

                String response = Utilities.safeHttpGet(url, mContext);
                Log.d(TAG, "url is " + url);
                Log.d(TAG, "response " + response);

            } catch (Exception e) {
                // Network errors are swallowed so the local like list below is updated whether or
                // not the server call succeeded.
                e.getStackTrace();
            }

            // add to preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String s_walls = prefs.getString(MainActivity.KEY_WALLS_LIKED, "");
            String s_to_commit = "";
            // The stored list works as a toggle: liking an id already present removes it,
            // otherwise the id is appended. For example, "5,7" with id 7 becomes "5", and with id
            // 9 it becomes "5,7,9".
            if (s_walls.equals("")) {
                // empty
                s_to_commit += id; // convert to string
            } else {
                // convert to array
                String[] a_walls = s_walls.split(",");

                Boolean likedItAlready = false;
                for (String a_wall : a_walls) {
                    // The Long id is unboxed and compared numerically with each parsed entry.
                    if (id == Integer.parseInt(a_wall)) {
                        // pressed like twice
                        likedItAlready = true;
                    } else {
                        s_to_commit += (s_to_commit.length() == 0 ? "" : ",") + a_wall;
                    }
                }
                if (!likedItAlready) {
                    // When no match was found, the rebuilt copy is discarded and the original
                    // string plus the new id is stored, keeping the existing order.
                    s_to_commit = s_walls + "," + id;
                }
            }

            // Removing the last entry stores "", which the empty branch handles on the next like.
            prefs.edit().putString(MainActivity.KEY_WALLS_LIKED, s_to_commit).apply();
            return null;
        }
    }

    public static String httpGetRequest(String url) {
        String res = null;

        try {
            Log.d(TAG, "url " + url);

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            // The body is read before the status check, so a non-2xx reply is logged in full and
            // then discarded as null.
            res = response.body().string();
            Log.d("httpGetRequest", "response " + res);

            if (!response.isSuccessful()) {
                res = null;
            }

        } catch (IOException e) {
            // A transport failure also yields null, so callers cannot tell it apart from an HTTP
            // error status.
            Log.e("httpGetRequest", e.toString());
        }

        return res;
    }

}
