/*
 * Builds request URLs for the wallpaper server by formatting a host into URL templates held in
 * string resources, and offers a simple connectivity check with an optional toast. One instance,
 * created by the first getInstance call, reads the main host from resources and records it as the
 * current server in private shared preferences. Each public URL getter passes a resource id and
 * its arguments to a private getUrl overload, which puts the host first. MainHost is set only once
 * getInstance has run, and Utilities.safeHttpGet reads it and SecondaryHost to retry a failed
 * request on the other host.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.albelio.backgrounds.hd.pixign.R;

import java.util.Locale;

public final class UrlConfig {
    public final static String SEARCH_IN_MARKET_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Filled from the main_host string resource in the constructor, so it stays null until
     * getInstance has run; Utilities.safeHttpGet looks for it in a URL to swap in SecondaryHost.
     */
    public static String MainHost ;
    private String server;
    private Context context;
    /**
     * Host that Utilities.safeHttpGet substitutes for MainHost when a main-host request returns an
     * error status.
     */
    public static final String SecondaryHost = "api2.example";

    public static final class Constants {

        public static final String BANNERS_URL = "http://promo.example/bannerinmenu/";
        public static final String BANNER_CONFIG_FILE = "http://promo.example/bannerinmenu/bannerinmenu.json";
    }



    /**
     * Assigned inside the constructor itself, so every later getInstance call returns the first
     * object, which keeps the Context passed the first time.
     */
    private static UrlConfig instance;
    private static final String APP_PREFS = "app_prefs";
    private static final String SERVER_PREF = "server_pref";

    private UrlConfig(Context context) {
        this.context = context;
        instance = this;
        MainHost=context.getString(R.string.main_host);

        // server starts empty, so the check below stores MainHost and it becomes the current
        // server right after construction.
        this.server= "";
        if (TextUtils.isEmpty(this.server)) {
            setCurrentServer(MainHost);

        }
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized UrlConfig getInstance(Context context) {
        return instance == null ? new UrlConfig(context) : instance;
    }

    public String getAllCategoriesUrl(int page) {
        return getUrl(R.string.url_allCat, page);
    }

    public String getOneCategoryUrl(int category, int page) {
        return getUrl(R.string.url_oneCat, category, page);
    }

    public String getBannerImageUrl(String url_part) {
        return context.getString(R.string.url_base_banner_images) + url_part;
    }

    public static String getSearchInMarketUrl(String id){
        return SEARCH_IN_MARKET_URL+id;
    }

    public String getCategoryUrl(int category, int page) {

        // Category 0 means all categories: getCategoryUrl(0, 2) formats url_allCat with the host
        // and 2, while getCategoryUrl(5, 2) formats url_oneCat with the host, 5 and 2.
        return category == 0 ? getAllCategoriesUrl(page) : getOneCategoryUrl(category, page);

    }


    /*Like URL*/
    public String getLikeUrl(long id) {
        return getUrl(R.string.url_like, id);
    }

    public String getFavoritesUrl( ) {
        return getUrl(R.string.url_favorites);
    }
    public String getWallpaperUrl( ) {
        return getUrl(R.string.url_wallById);
    }
    public String getSearchByTagUrl(String tag, int page) {
        return getUrl(R.string.url_search, tag, page);
    }
    public String getAddTagsUrl( long wallpaperId) {
        return getUrl(R.string.url_add_tags, wallpaperId);
    }
    public String getRemoveTagUrl( long wallpaperId) {
        return getUrl(R.string.url_remove_tag, wallpaperId);
    }
    public String getWidgetUrl( ) {
        return getUrl(R.string.url_widget);
    }
    public String getImageInfoUrl(long imageId) {
        return getUrl(R.string.url_image_info, imageId);
    }

    public String getRatingUpUrl(long imageId) {
        return getUrl(R.string.url_rating_up, imageId);
    }




    /**
     * commit() writes the preference before returning, and the host then applies to every URL
     * built afterwards.
     */
    public void setCurrentServer(String server) {
        SharedPreferences appPrefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        appPrefs.edit().putString(SERVER_PREF, server).commit();
        this.server = server;
    }



    public String getCurrentServer() {
        return server;
    }

    /**
     * Each getUrl overload formats its template with Locale.ENGLISH so numbers keep ASCII digits,
     * and passes the current server, or MainHost when server is empty, as the first argument,
     * followed by the other arguments in order; the templates must expect the host first.
     */
    private String getUrl(int urlResourceId) {

        return TextUtils.isEmpty(server) ?
                String.format(Locale.ENGLISH, context.getString(urlResourceId), MainHost)
                :
                String.format(Locale.ENGLISH, context.getString(urlResourceId, server));
    }

    /**
     * Builds the host, tag and page string once to log it under TAG3, then builds the same string
     * again to return it.
     */
    private String getUrl(int urlResourceId, String tag, int page) {

        Log.d("TAG3",(TextUtils.isEmpty(server) ?
                String.format(Locale.ENGLISH, context.getString(urlResourceId), MainHost,
                        tag, page)
                :
                String.format(Locale.ENGLISH, context.getString(urlResourceId), server, tag, page)));

        return TextUtils.isEmpty(server) ?
                String.format(Locale.ENGLISH, context.getString(urlResourceId), MainHost,
                        tag, page)
                :
                String.format(Locale.ENGLISH, context.getString(urlResourceId), server, tag, page);
    }

    private String getUrl(int urlResourceId, long imageId) {

        Log.d("TAG3",
                (TextUtils.isEmpty(server) ?
                        String.format(Locale.ENGLISH, context.getString(urlResourceId),MainHost, imageId)
                        :
                        String.format(Locale.ENGLISH, context.getString(urlResourceId), server, imageId)));


        return TextUtils.isEmpty(server) ?
                String.format(Locale.ENGLISH, context.getString(urlResourceId), MainHost ,imageId)
                :
                String.format(Locale.ENGLISH, context.getString(urlResourceId), server, imageId);
    }

    private String getUrl(int urlResourceId, int categories, int page) {

        Log.d("TAG3",
                (TextUtils.isEmpty(server) ?
                        String.format(Locale.ENGLISH, context.getString(urlResourceId), MainHost,categories, page)
                        :
                        String.format(Locale.ENGLISH, context.getString(urlResourceId), server, categories, page)));

        return TextUtils.isEmpty(server) ?
                String.format(Locale.ENGLISH, context.getString(urlResourceId), MainHost,categories, page)
                :
                String.format(Locale.ENGLISH, context.getString(urlResourceId), server, categories, page);
    }


    public static String getProperWallpaperUrl(Resources resources, int wall_id) {
        int dpi = resources.getDisplayMetrics().densityDpi;
        return "";
    }
    /** Simple network connection check.
     */
    public static boolean isOnline(Context context) {
        return isOnline(context,false);
    }

    /** Simple network connection check.
     * if an error message is required set displayError to true.
     */
    public static boolean isOnline(Context context,boolean displayError) {
        // A null context counts as offline.
        if (context == null) return false;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network getActiveNetworkInfo gives null, which also counts as offline.
        boolean isOnline = networkInfo != null && networkInfo.isConnected();
        // The toast appears only when offline and the caller asked for it.
        if (!isOnline && displayError) displayNoConnectionError(context);

        return isOnline;
    }

    public static void displayNoConnectionError(Context context){
        Toast.makeText(context, R.string.noNetMessage, Toast.LENGTH_SHORT).show();
    }
}
