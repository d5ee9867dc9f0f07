/*
 * Gathers the app's helpers: network checks, preference-backed flags and counters, ad display,
 * density-based image URLs, picture folders, purchase bookkeeping and email lookup, most of them
 * static and reading the application through MineApplication.getInstance(). An instance is needed
 * only for parsing: parseToJsonArrays hands a server page to parseCategory, which parses it with
 * Gson into the jsonObject field and then lets parseSubCategory turn each of three keyed arrays
 * into WallpaperItem rows inside one Realm transaction. Search pages and older callers take the
 * org.json path instead, where parseToCollections opens, commits and closes its own transaction.
 * Most settings live in the default shared preferences; only the user email uses the separate
 * USER_PREF file.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.albelio.backgrounds.hd.pixign.DonateActivity;
import com.github.kevinsawicki.http.HttpRequest;
import com.albelio.backgrounds.hd.pixign.MainActivity;
import com.albelio.backgrounds.hd.pixign.MineApplication;
import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.ScreenDensity;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Preference key names; short values such as "nto" are kept as they stand, since they are the
     * stored key names and renaming one loses the saved value.
     */
    public static final String KEY_NUM_TIMES_RATING_DIALOG_OPEN = "pref_nums_rating_dialog_open";
    public static final String KEY_NUM_TIMES_APP_OPEN = "nto";
    public static final String KEY_SHOW_MEM_GAMES_DIALOG = "key_show_mwm_games_dialog";
    public static final String KEY_INITIAL_OPEN_DATE = "iod";
    public static final String KEY_NEVER_SHOW = "kns";
    public static final String LAST_DIALOG_SHOWED_TIME = "pref_last_dialog_showed_time";

    public static final String TIME_TO_WAIT = "pref_time_to_wait";

    public static final String USER_PREF = "user_pref";
    public static final String USER_EMAIL = "user_email";

    /**
     * Folder names under the public Pictures directory, resolved through getAlbumStorageDir.
     */
    public static final String ALBUM_NAME = "WallpapersQHD";
    public static final String ALBUM_NAME_LIVE_WALLPAPERS = "EmojiAnimations";
    public static final String ALBUM_TEMP_ANME = "EmojiSent";

    public static final String IMAGES_FOLDER = "/wallpapers/";

    public static final int PLUS_ONE_REQUEST_CODE = 0;

    /**
     * Category ids written into WallpaperItem.category; SEARCH_CAT tags rows stored by
     * parseToSearchJsonArray.
     */
    public static final int FAVORITES_CAT = 65536;
    public static final int REMOVE_ADS_CAT = 65537;
    public static final int MEMORY_GAMES_CAT = 65538;
    public static final int WALLPAPERS_CAT = 65539;
    public static final int EMOJI_CAT = 65540;
    public static final int EMOJI_GIF_JOKES = 65541;
    public static final int SEARCH_CAT = 65535;

    /**
     * Each sub-category has a JSON key and a number; getSubCatByNumber maps the numbers back to
     * keys, though parseCategory reads the liked list from the "monthly" key rather than
     * SUB_CAT_STRING_LIKED.
     */
    public static final String SUB_CAT_STRING_RECENT = "recent";
    public static final int SUB_CAT_RECENT = 0;
    public static final String SUB_CAT_STRING_LIKED = "mostliked";
    public static final int SUB_CAT_LIKED = 1;
    public static final String SUB_CAT_STRING_DOWNLOADED = "mostdownloaded";
    public static final int SUB_CAT_DOWNLOADED = 2;

    public static final String WEBP_ORIGINAL_URL = "worig/";
    public static final String MP4_ORIGINAL_URL = "mp4/";
    public static final String GIF_ORIGINAL_URL = "orig/";

    public static final String MP4_FILE_EXTENSION = ".mp4";
    public static final String WEBP_FILE_EXTENSION = ".webp";
    public static final String GIF_FILE_EXTENSION = ".gif";

    public static final String KEY_IMAGE_INFO_NAME = "name";
    public static final String KEY_IMAGE_INFO_URL = "url";

    public static final String HTTP_PREFIX = "http://";
    public static final String BANNERS_URL = "http://promo.walls-studio.example/bannerinmenu/";
    public static final String BANNER_CONFIG_FILE = "http://promo.walls-studio.example/bannerinmenu/bannerinmenu.json";

    /**
     * Lengths in milliseconds, worked out in int arithmetic before widening to long; the largest,
     * THREE_WEEKS, is 1,814,400,000, which still fits in an int, and ONE_DAY is 86,400,000.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    public static final long THREE_WEEKS = 3 * 7 * 24 * 60 * 60 * 1000;
    public static final long TWO_WEEKS = 2 * 7 * 24 * 60 * 60 * 1000;
    public static final long FIVE_DAYS = 5 * 24 * 60 * 60 * 1000;
    public static final long FOUR_DAY = 4 * 24 * 60 * 60 * 1000;

    /**
     * Results of the parse methods: zero or a positive item count on success, negatives for each
     * kind of failure.
     */
    public static final int CODE_ERROR_PARSE = -1;
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_RESPONSE_NULL = -2;
    public static final int CODE_EMPTY_PAGE = -3;

    private static final int THREAD_POOL_SIZE = 3;

    private static final String LOG = "log";

    /**
     * Written as the stored "originalInterval" by setOriginalIntervalFromRetry; kept as a string
     * because the other interval preferences are strings too.
     */
    private static final String intervalRetry = "10";


    final String PARSER_TAG = "Parser";
    long startTime;
    JSONObject j;
    JSONObject jObj;
    JSONArray j_array;
    /**
     * Set by parseCategory and read by parseSubCategory(Realm, ...), so one Util instance must not
     * parse two pages at once.
     */
    JsonObject jsonObject;
    ArrayList<WallpaperItem> walls;
    String TABLE_SEARCH = "myWallsSearch";
    private static int threadCounter = 0;

    private MyDatabaseHelper dHelper;

    /**
     * Shared by the show and load methods; each of them checks for null, so both do nothing useful
     * while no interstitial is set.
     */
    private static InterstitialAd mInterstitialAd;

    /**
     * Returns true when the device is offline, after showing the no-internet toast, and false when
     * online, so callers stop early on true.
     */
    public static boolean checkInternet(){
        Context c = MineApplication.getInstance().getApplicationContext();
        if(!isConnected(c)){
            Toast.makeText(c, R.string.no_internet, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public static boolean isDownloadOnlyByWifi(){
        Context c = MineApplication.getInstance().getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("liveIsWiFi", false);
    }

    public static boolean isWiFiEnabled(){
        // Reports only the Wi-Fi network, whichever network is the active one.
        ConnectivityManager connManager = (ConnectivityManager) MineApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    public static boolean isConnected(Context c){
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Needs an active network that is both connected and available; a null NetworkInfo counts
        // as offline.
        if (info == null || !info.isConnected())
            return false;
        if (info.isAvailable())
            return true;
        return false;
    }

    public static void setWallpaperRunning(boolean isRunning){
        Context c = MineApplication.getInstance().getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("isRunning",isRunning);
        ed.apply();
    }

    /**
     * Copies the live interval into "originalInterval", using "0" when no live interval has been
     * stored.
     */
    public static void setOriginalIntervalFromLive(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MineApplication.getInstance());
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("originalInterval", sp.getString("liveInterval","0"));
        ed.apply();
    }
    public static void setOriginalIntervalFromRetry(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MineApplication.getInstance());
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("originalInterval", intervalRetry);
        ed.apply();
    }

    /**
     * Show ad google AdMob Interstitial
     *
     */
    public static void showGoogleAdMobInterstitial() {
        Log.d("spec_tag", "showGoogleAdMobInterstitial:");
        // Ads are shown only in portrait; in landscape the call does nothing and shows no toast.
        if(MineApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Toast.makeText(MineApplication.getInstance(), "Ad did not load", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Start ad google AdMob
     *
     */
    public static void startGoogleAdMobInterstitial() {
        Log.d("spec_tag", "startGoogleAsMobInterstitial:");
        // The builder registers the emulator as a test device, so runs on an emulator are sent
        // test ads.
        AdRequest adbRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        // As in showGoogleAdMobInterstitial, nothing is loaded while no interstitial is set.
        if (mInterstitialAd != null)
            mInterstitialAd.loadAd(adbRequest);
    }

    /**
     * Counts calls in "countSwipes" and returns true on every 50th; reads still see the old stored
     * value because the editor is not applied yet, so with 49 stored the new value 50 is a
     * multiple of 50, is replaced by 0, and true is returned.
     */
    public static boolean setCountSwipes(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MineApplication.getInstance());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("countSwipes", sp.getInt("countSwipes", 0) + 1);

        // The second putInt on the same key overrides the increment queued above, so the counter
        // restarts at 0 rather than 50.
        if ((sp.getInt("countSwipes", 0) + 1) % 50 == 0){
            Log.d("spec_tag", "setCountSwipes: " +(sp.getInt("countSwipes", 0) + 1));
            ed.putInt("countSwipes", 0);
            ed.apply();
            return true;
        }else {

            Log.d("spec_tag", "setCountSwipes: " + (sp.getInt("countSwipes", 0) + 1));
            ed.apply();
        }
        return false;
    }

    /**
     * Same scheme as setCountSwipes with a period of 7: a stored 6 becomes 7, is reset to 0, and
     * true is returned.
     */
    public static boolean setCountSetWallpapersAndDownloads(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MineApplication.getInstance());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("countSetWallpapersAndDownloads", sp.getInt("countSetWallpapersAndDownloads", 0) + 1);

        if ((sp.getInt("countSetWallpapersAndDownloads", 0) + 1) % 7 == 0){
            Log.d("spec_tag", "setCountSetWallpapersAndDownloads: " +(sp.getInt("countSetWallpapersAndDownloads", 0) + 1));
            ed.putInt("countSetWallpapersAndDownloads", 0);
            ed.apply();
            return true;
        }else {

            Log.d("spec_tag", "setCountSetWallpapersAndDownloads: " + (sp.getInt("countSetWallpapersAndDownloads", 0) + 1));
            ed.apply();
        }
        return false;
    }

    /**
     * Returns CODE_RESPONSE_NULL for a null body and CODE_EMPTY_PAGE for bodies under 10
     * characters, which are not parsed; otherwise returns the largest sub-category count from
     * parseCategory.
     */
    public int parseToJsonArrays(String responce, int catId, int page) {
        if (responce == null) {

            return CODE_RESPONSE_NULL;
        }
        if (responce.length() < 10) {

            return CODE_EMPTY_PAGE;
        }
        int result;
        long ui = System.currentTimeMillis();
        long enterPoint = ui;
        startTime = System.currentTimeMillis();
        Log.d(PARSER_TAG, "start parser" );
        Log.d(PARSER_TAG, "init parse gson ");
        result = parseCategory(responce, catId, page);

        ui = System.currentTimeMillis();
        Log.d(PARSER_TAG, "total parse json " + (ui - enterPoint));
        // The ClearDatabaseTask for the category is started only for the first page, after the new
        // rows have been committed.
        if (page == 0) new ClearDatabaseTask().execute(catId);
        return result;
    }

    /**
     * Parses the response once into jsonObject, then fills all three sub-categories in one Realm
     * transaction so that a page is stored entirely or not at all; the result is the longest list,
     * for example 30 recent, 12 liked and 25 downloaded gives 30.
     */
    int parseCategory(String response, int catId, int page) {
        int result = 0;
        Long ui = System.currentTimeMillis();

        JsonParser parser = new JsonParser();
        jsonObject = parser.parse(response).getAsJsonObject();
        Log.d(PARSER_TAG, "init json " + (System.currentTimeMillis() - ui));
        Realm realm = Realm.getInstance(MineApplication.getInstance());
        realm.beginTransaction();
        try {
            int count = parseSubCategory(realm, SUB_CAT_STRING_RECENT, catId, SUB_CAT_RECENT, page);
            result = Math.max(result, count);

            count = parseSubCategory(realm, "monthly", catId, SUB_CAT_LIKED, page);
            result = Math.max(result, count);

            count = parseSubCategory(realm, SUB_CAT_STRING_DOWNLOADED, catId, SUB_CAT_DOWNLOADED, page);
            result = Math.max(result, count);

            ui = System.currentTimeMillis();
            realm.commitTransaction();
        } catch (RuntimeException e) {
            // A malformed item drops the whole page and leaves no transaction open.
            realm.cancelTransaction();
            throw e;
        } finally {
            // Closed in every case, after either the commit or the cancel, so the Realm instance
            // obtained above never stays open.
            realm.close();
        }
        Log.d(PARSER_TAG, "transaction commited " + (System.currentTimeMillis() - ui));
        return result;
    }

    /**
     * Reads the array under the given key from jsonObject, which parseCategory must set first; a
     * JSON null value yields 0 items.
     */
    int parseSubCategory(Realm realm, String subCat, int catId, int subcatNumber, int page) {
        Long ui = System.currentTimeMillis();
        JsonElement el = jsonObject.get(subCat);
        if (el.isJsonNull()) return 0;
        JsonArray recent = el.getAsJsonArray();
        int max = parseSubCategory(recent, realm, catId, subcatNumber, page);
        Log.d(PARSER_TAG, subCat + " parse time " + (System.currentTimeMillis() - ui));
        return max;
    }

    /**
     * Creates one WallpaperItem per array element inside the caller's open transaction and returns
     * the number of elements that went through the whole loop body.
     */
    public int parseSubCategory(JsonArray jsonArray, Realm realm, int catId, int subcatNumber, int page) {
        int recordsCount = 0;
        String url, filename;
        Long id;
        WallpaperItem wallpaper;
        LikeKeys likeKeys = LikeKeys.getInstance();
        for (JsonElement element : jsonArray ) {
            // The row is created before any field is read, so an element whose url or file
            // triggers the continue below still has a row with default values.
            wallpaper = realm.createObject(WallpaperItem.class);
            JsonObject jObj = element.getAsJsonObject();

            url = jObj.get("url").getAsString();
            filename = jObj.get("file").getAsString();
            if (url == null || filename == null) continue;
            id = jObj.get("id").getAsLong();
            wallpaper.setId(id);
            JsonArray tagsJsonArray = jObj.getAsJsonArray("tags");
            // The first tag is stored separately, as "" when tags is absent or empty; the full
            // array is kept as its JSON text, or "[]" when absent.
            wallpaper.setFirstTag(tagsJsonArray == null || tagsJsonArray.size() == 0 ? "" : tagsJsonArray.get(0).getAsString());
            wallpaper.setTagsStr(tagsJsonArray == null ? "[]" : tagsJsonArray.toString());
            wallpaper.setLikes(jObj.get("likes").getAsInt());
            JsonElement authorElement = jObj.get("author");
            if (!authorElement.isJsonNull()) {
                wallpaper.setAuthor(authorElement.getAsString());
            }
            if (!url.contains("://")) {
                wallpaper.setUrlAll(HTTP_PREFIX + url);
            } else {
                wallpaper.setUrlAll(url);
            }
            wallpaper.setFilename(filename);
            wallpaper.setLicense(jObj.get("license").getAsInt());
            wallpaper.setPage(page);
            wallpaper.setCategory(catId);
            wallpaper.setSubCatNumber(subcatNumber);
            // The liked flag comes from the local LikeKeys set, matched by the id set above.
            wallpaper.setLiked(likeKeys.containsLike(wallpaper.getId()));
            recordsCount++;
        }
        return recordsCount;
    }

    /**
     * maxCount is a one-element array used as an out-parameter holding the largest count so far
     * across calls; a JSONException is only logged, so the method then returns 0 and maxCount
     * stays as it was.
     */
    public int parseSubcategory(JSONObject json, String subcat, int catId, int page, int subCat, int[] maxCount) {
        int counter = 0;
        try {
            if (!json.isNull(subcat)) {
                JSONArray jsonArray = json.getJSONArray(subcat);
                counter = parseToCollections(jsonArray, catId , page, subCat);
                if (counter > maxCount[0]) maxCount[0] = counter;
                Log.d("Parser", subcat + " count " + counter);
            }
        } catch (JSONException e) {
            Log.e("Parser", "error parse subcategory " + subcat);
        }
        return counter;
    }

    /**
     * Any number besides the three sub-category numbers falls back to the recent key.
     */
    public static String getSubCatByNumber(int catNumber) {
        switch (catNumber) {
            case SUB_CAT_RECENT:
                return SUB_CAT_STRING_RECENT;
            case SUB_CAT_LIKED:
                return SUB_CAT_STRING_LIKED;
            case SUB_CAT_DOWNLOADED:
                return SUB_CAT_STRING_DOWNLOADED;
            default:
                return  SUB_CAT_STRING_RECENT;
        }
    }

    /**
     * Opens its own Realm instance and transaction, so it must not be called while the calling
     * thread already has a transaction open on that Realm.
     */
    public static int parseToCollections(JSONArray j_array, int catId, int page, int subCatId) throws JSONException {
        Realm realm = Realm.getInstance(MineApplication.getInstance());
        realm.beginTransaction();
        try {
            for (int i = 0; i < j_array.length(); i++) {
                JSONObject jObj = j_array.getJSONObject(i);
                // Items with a null url or file are skipped before a row is created, yet they
                // still count in the returned length: 5 items with one lacking a url store 4 rows
                // and return 5.
                if (jObj.isNull("url") || jObj.isNull("file")) continue;
                int id = jObj.getInt("id");
                String url = jObj.getString("url");
                String filename = jObj.getString("file");
                WallpaperItem wallpaper = realm.createObject(WallpaperItem.class);
                // Unlike the Gson path, this path leaves the liked flag unset and reads author
                // with getString, so a missing author raises a JSONException and cancels the whole
                // list.
                if (jObj.isNull("tags")) {
                    wallpaper.setTagsStr("[]");
                    wallpaper.setFirstTag("");
                } else {
                    JSONArray tagsJsonArray = jObj.getJSONArray("tags");
                    wallpaper.setTagsStr(tagsJsonArray.toString());
                    wallpaper.setFirstTag(tagsJsonArray.length() == 0 ? "" : tagsJsonArray.getString(0));
                }
                wallpaper.setPage(page);
                wallpaper.setSubCatNumber(subCatId);
                wallpaper.setId(id);
                wallpaper.setLikes(jObj.getInt("likes"));
                wallpaper.setAuthor(jObj.getString("author"));
                if (!url.contains("://")) {
                    wallpaper.setUrlAll(HTTP_PREFIX + url);
                } else {
                    wallpaper.setUrlAll(url);
                }
                wallpaper.setFilename(filename);
                wallpaper.setLicense(jObj.getInt("license"));
                wallpaper.setCategory(catId);
            }
            realm.commitTransaction();
        } catch (JSONException e) {
            // A malformed item drops the whole list and leaves no transaction open.
            realm.cancelTransaction();
            throw e;
        } finally {
            realm.close();
        }
        return j_array.length();
    }


    /**
     * The search response is a top-level JSON array, stored under SEARCH_CAT as the recent
     * sub-category; a parse failure returns CODE_ERROR_PARSE, and the same null and short-body
     * checks as parseToJsonArrays apply.
     */
    public int parseToSearchJsonArray(String responce, int page) {
        dHelper = MyDatabaseHelper.getInstance();
        if (responce == null) {
            return CODE_RESPONSE_NULL;
        }
        if (responce.length() < 10) {
            return CODE_EMPTY_PAGE;
        }
        int searchContentCount = 0;
        Long ui = System.currentTimeMillis();
        try {
            j_array = new JSONArray(responce);
            searchContentCount = parseToCollections(j_array, SEARCH_CAT, page, SUB_CAT_RECENT);
        } catch (JSONException e) {
            e.printStackTrace();
            return CODE_ERROR_PARSE;
        }
        Log.d(PARSER_TAG, "parse search " + (System.currentTimeMillis() - ui));
        Log.d(PARSER_TAG, "search items count " + searchContentCount);
        return searchContentCount;
    }

    /**
     * Makes a blocking HTTP request, so callers must keep it off the main thread; returns null
     * when the request fails or the body is empty, otherwise the number of liked ids.
     */
    public static Integer setNewLikedWallsFromNet(Context context) throws JSONException {
        String myLikedURL, ja_str = null;
        JSONArray ja_likes;
        String liked_string = "";
        ArrayList<Long> wallPapersLiked;
        try {
            myLikedURL = MineApplication.getInstance().getServerConfig().getFavoritesUrl();
            ja_str = HttpRequest.get(myLikedURL + Utilities.getAccountEmail(context)).body();
        } catch (HttpRequest.HttpRequestException e) {
            ja_str = null;
        }
        if (ja_str == null || ja_str.length() == 0) return null;
        ja_likes = new JSONArray(ja_str);
        wallPapersLiked = new ArrayList<>();

        for (int i = 0; i < ja_likes.length(); i++) {
            JSONObject jObj = ja_likes.getJSONObject(i);
            Long file_id = jObj.getLong("id");
            wallPapersLiked.add(file_id);
            // Builds a comma list with no trailing comma: ids 12 and 34 give "12,34", and an empty
            // array stores "" and returns 0.
            liked_string += file_id + (i == ja_likes.length() - 1 ? "" : ",");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(MainActivity.KEY_WALLS_LIKED, liked_string).apply();
        return wallPapersLiked.size();
    }


    /**
     * Returns the first device account whose name matches the email pattern, in the order
     * AccountManager lists them, or null when none does.
     */
    public static String getEmail(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                return possibleEmail;
            }
        }
        return null;
    }

    /**
     * Runs a synchronous request, so callers must be off the main thread; returns the body text,
     * or null when both the main host and the fallback fail.
     */
    public static String getResponse(Context context, String url){
        Log.d("getResponse", "url " + url);
        String responce = null;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            Response  response = client.newCall(request).execute();
            // Any non-2xx answer is turned into an IOException after closing the body, so it
            // reaches the same fallback as a network error.
            if (!response.isSuccessful()

                    || response.code() >= 300 || response.code() < 200) {
                response.body().close();
                throw new IOException();
            }
            responce = response.body().string();
        } catch (IOException e) {
            // The fallback is tried only for URLs on the main host while the device is online;
            // replacing that host removes it from the URL, so the recursive call stops after one
            // retry unless the fallback name contains the main host.
            if (url.contains(UrlConfig.MainHost) && Util.isConnected(context)) {
                // retry the same request on the fallback host
                responce = getResponse(context, url.replace(UrlConfig.MainHost, "api2.walls-backup.example"));
            }
        }
        return responce;
    }

    public static boolean isLiveWallsRunning(){
        Context c = MineApplication.getInstance().getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getBoolean("isRunning", false);
    }


    public static String getProperUrl(WallpaperItem wallpaperItem, ScreenDensity scrd){
        String resolutionType = getImageTypeByDensity(scrd);
        return wallpaperItem.getUrlAll() + resolutionType + wallpaperItem.getFilename();
    }

    public static String getProperUrl(String baseUrl, String filename, ScreenDensity scrd){
        String resolutionType = getImageTypeByDensity(scrd);
        return baseUrl + resolutionType + filename;
    }

    /**
     * Swaps the first "med/" segment, or failing that the "big/" segment, for the density folder:
     * "h/med/a.jpg" with XXHDPI becomes "h/hd/a.jpg"; the URL must contain one of the two, or
     * indexing the split throws.
     */
    public static String getProperUrl(String med_url, ScreenDensity scrd){
        String resolutionType = getImageTypeByDensity(scrd);
        return med_url.contains("med/") ? med_url.split("med/")[0] + resolutionType + med_url.split("med/")[1] :
                med_url.split("big/")[0] + resolutionType + med_url.split("big/")[1];
    }
    /**
     * Ranges in pixels: below 600 is med, 600 to 1199 big, 1200 to 1599 hd, and 1600 or more qhd,
     * so 1280 gives "hd/".
     */
    public static String getImageTypeByHeight(int heightImage){
        String result = heightImage < 600 ? "med/" : heightImage >= 600 && heightImage < 1200 ? "big/" :
                heightImage >= 1200 && heightImage < 1600 ? "hd/" : "qhd/";
        return result;
    }

    /**
     * Densities come in pairs per folder; any constant outside the six listed, such as XXXXHDPI,
     * leaves the result null, and a null argument makes the switch throw.
     */
    public static String getImageTypeByDensity(ScreenDensity scrd){
        String result1 = null;
        switch (scrd) {
            case LDPI:
            case MDPI:
                result1 = "med/";
                break;
            case HDPI:
            case XHDPI:
                result1 = "big/";
                break;
            case XXHDPI:
            case XXXHDPI:
                result1 = "hd/";
        }
        return result1;
    }

    /**
     * Looks for an ACTION_SEND handler for rfc822 mail whose package or class name contains
     * "gmail", ignoring case; only that app is launched, with recipient and subject filled in.
     */
    public static void initEmailIntent(Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> emailsApps = pm.queryIntentActivities(i, 0);

        // With no handler at all the method returns silently; with handlers but none matching, it
        // shows the no-client toast.
        if (emailsApps.isEmpty()) {
            return;
        }

        boolean isGmailAccount = false;

        String gmailStr = "gmail";

        for (ResolveInfo app : emailsApps) {
            if (app.activityInfo.packageName.toLowerCase().contains(gmailStr) || app.activityInfo.name.toLowerCase().contains(gmailStr)) {
                isGmailAccount = true;
                i.setType("message/rfc822");
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"apps@walls-studio.example"});
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject));
                i.setPackage(app.activityInfo.packageName);
                break;
            }
        }

        if (isGmailAccount) {
            context.startActivity(i);
        } else {
            Toast.makeText(context, R.string.no_email_client, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Deletes only the direct children of the folder; since File.delete fails on a non-empty
     * directory, nested folders with content remain.
     */
    public static void clearTempDir(String ALBUM_TEMP_ANME) {
        File dir = getAlbumStorageDir(ALBUM_TEMP_ANME);
        String[] children;
        if (dir.isDirectory()) {
            children = dir.list();
            if(children != null)
                for (String aChildren : children) new File(dir, aChildren).delete();
        }
    }


    public static File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the folder already exists, so this log line does not by
        // itself mean a failure, and the File is returned either way.
        if (!file.mkdirs()) {
            Log.d("mylog","Directory not created");
        }

        return file;
    }

    /**
     * Only the two highest densities get "big/"; all others, null included, get "med/".
     */
    public static String getCroperTypeUrl(ScreenDensity density) {
        Log.d("util", "density " + density);
        String result = "med/";

        if (density == ScreenDensity.XXXHDPI || density == ScreenDensity.XXXXHDPI) {
            result = "big/";
        }

        return result;
    }



    /**
     * The names array is one position ahead of the ids array, so a match at categoryIds[3] returns
     * categoryArray[4]; index 0 of the ids is never compared, and no match gives "".
     */
    public static String getCategoryById(Context context, int id) {
        Log.d("getCategoryById", "category id " + id);
        String[] categoryArray = context.getResources().getStringArray(R.array.emoji_categories);
        int[] categoryIds = context.getResources().getIntArray(R.array.id_categories);

        for (int i = 1; i < categoryIds.length; i++) {
            if (categoryIds[i] == id) {
                return categoryArray[i + 1];
            }
        }

        return "";
    }

    public static int getPositionByCategory(Context context, int id, List<NavigationDrawerItem> menuList) {
        Log.d("getCategoryById", "category id " + id);
        String[] categoryArray = context.getResources().getStringArray(R.array.emoji_categories);
        int[] categoryIds = context.getResources().getIntArray(R.array.id_categories);

        String category = null;
        // Unlike getCategoryById this loop does not stop at a match, so if an id repeats, the last
        // matching name is used.
        for (int i = 1; i < categoryIds.length; i++) {
            if (categoryIds[i] == id) {
                category = categoryArray[i + 1];
            }
        }
        if (category != null) {
            // Returns the index of the first menu entry whose name equals the category name
            // exactly, or -1 when either lookup fails.
            for (int i = 0; i < menuList.size(); i++) {
                if (menuList.get(i).getName().equals(category)) {
                    return i;
                }
            }
        } else {
            return -1;
        }

        return -1;
    }

    /**
     * Collects the indexes into SKU_PRODUCTS of products the inventory owns and stores them; when
     * none is owned, the stored list is left unchanged and false is returned.
     */
    public static boolean updateDonate(Context context, Inventory inventory) {
        String[] products_skus = DonateActivity.SKU_PRODUCTS;
        List<Integer> numbers = new ArrayList<>();

        for (int i = 0; i < products_skus.length; i++) {
            if (inventory.hasPurchase(products_skus[i])) {
                numbers.add(i);
            }
        }

        if (numbers.size() > 0) {
            saveListNumberOfPurchases(context, numbers);
            return true;
        }

        return false;
    }

    /**
     * Premium is a string preference equal to "wallpaper_cool", not a boolean; isPremium treats
     * any other value, or none, as not premium.
     */
    public static void setPremium(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("wallpaper_type", "wallpaper_cool").apply();
    }

    public static boolean isPremium(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

       return sp.getString("wallpaper_type", "").equals("wallpaper_cool");
    }

    /**
     * The list must not be empty: removing the trailing comma from an empty builder throws. The
     * list [0, 2] is stored as "0,2".
     */
    public static void saveListNumberOfPurchases(Context context, List<Integer> list) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        StringBuilder sb = new StringBuilder();

        for (Integer number : list) {
            sb.append(number);
            sb.append(",");
        }

        sb.deleteCharAt(sb.length() - 1);

        sp.edit().putString("numbers_purchses", sb.toString()).apply();
    }

    public static List<Integer> loadListNumberOfPurchases(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String rawNumbers = sp.getString("numbers_purchses", "");

        // An empty or missing value splits into one empty piece, which is skipped, so the result
        // is an empty list; "0,2" gives [0, 2].
        String[] arrayNums = rawNumbers.split(",");
        List<Integer> list = new ArrayList<>();

        for (String num : arrayNums) {
            if (!num.equals("")) {
                list.add(Integer.parseInt(num));
            }
        }

        return list;
    }


    public static boolean isLoadPurchases(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("load_purchases", false);
    }


    public static void setLoadPurchases(Context context, boolean isLoad) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("load_purchases", isLoad).apply();
    }


    /**
     * Returns the height in pixels reported by Display.getSize for the given display.
     */
    public static int getScreenHeight(Display display) {
        Point point = new Point();
        display.getSize(point);
        return point.y;
    }

    /**
     * Returns null when no package of that name is installed, after printing the stack trace.
     */
    public static ApplicationInfo getAppInfo(PackageManager pm, String packageName) {
        ApplicationInfo applicationInformation = null;
        try {
            applicationInformation = pm.getApplicationInfo(packageName,
                    0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return applicationInformation;
    }

    /**
     * Maps densityDpi onto ScreenDensity by range, e.g. 420 gives XHDPI and 560 gives XXHDPI; the
     * boolean is unboxed, so null throws.
     */
    public static ScreenDensity getDeviceDpi(Context context, Boolean annoyingRedmi) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int dpi = metrics.densityDpi;

        // With the flag false, 121 to 160 dpi maps to LDPI; with it true that range is not tested
        // and falls to the XHDPI default, like any value of 120 or below in both modes.
        if (!annoyingRedmi) {
            if (120 < dpi && dpi <= 160) return ScreenDensity.LDPI;
            if (160 < dpi && dpi < 200) return ScreenDensity.MDPI;
            if (200 <= dpi && dpi <= 320) return ScreenDensity.HDPI;
            if (320 < dpi && dpi <= 480) return ScreenDensity.XHDPI;
            if (480 < dpi && dpi < 640) return ScreenDensity.XXHDPI;
            if (640 <= dpi) return ScreenDensity.XXXHDPI;
        } else {
            if (160 < dpi && dpi < 200) return ScreenDensity.MDPI;
            if (200 <= dpi && dpi <= 320) return ScreenDensity.HDPI;
            if (320 < dpi && dpi <= 480) return ScreenDensity.XHDPI;
            if (480 < dpi && dpi < 640) return ScreenDensity.XXHDPI;
            if (640 <= dpi) return ScreenDensity.XXXHDPI;
        }

        return ScreenDensity.XHDPI;
    }



    public static boolean isTablet(Context context) {
        // The masked size is compared with 4 and with SCREENLAYOUT_SIZE_LARGE; either match counts
        // as a tablet.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (xlarge || large);
    }

    /**
     * The email is kept in the private USER_PREF file, not the default preferences, so
     * getUserEmail must read that same file; it returns "" when nothing was saved.
     */
    public static void saveUserEmail(Context context, String email) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE);

        sharedPreferences.edit().putString(USER_EMAIL, email)
                .apply();
    }

    public static String getUserEmail(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE);

        return sharedPreferences.getString(USER_EMAIL, "");
    }

    public static void setNeedToShowMemGamesDialog(Context context, boolean isNeedToShow) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(KEY_SHOW_MEM_GAMES_DIALOG, isNeedToShow).apply();
    }

    /**
     * Defaults to true, so the dialog is wanted until setNeedToShowMemGamesDialog stores false.
     */
    public static boolean getNeedToShowMemoryGamesDialog(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(KEY_SHOW_MEM_GAMES_DIALOG, true);
    }

    /**
     * Returns 0 when no initial open date has been stored in the given preferences.
     */
    public static long getInitialDate(SharedPreferences sharedPreferences) {
        return sharedPreferences.getLong(KEY_INITIAL_OPEN_DATE, 0);
    }
}
