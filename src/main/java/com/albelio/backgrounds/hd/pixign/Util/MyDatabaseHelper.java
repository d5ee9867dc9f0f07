/*
 * Static helpers around Realm for the WallpaperItem cache. They delete rows by category, query by
 * category and sub-category, and keep likes in step across stored rows, the favorites category and
 * the LikeKeys set. Each method opens its own Realm from the given or application context. The
 * query methods do not close theirs, because the live RealmResults they return depend on it.
 * updateLike, setLike and setDislike close theirs before returning.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.content.Context;
import android.util.Log;

import com.albelio.backgrounds.hd.pixign.MineApplication;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;

public class MyDatabaseHelper {


    private static MyDatabaseHelper helper;

    public static final String TAG = "MyDatabaseHelper";

    private ArrayList<Long> wallPapersLiked;

    public static final String URL_MED = "url_med";


    public static MyDatabaseHelper getInstance() {
        if(helper == null) {
            helper = new MyDatabaseHelper();
        }
        return helper;
    }


    private MyDatabaseHelper(){

    }

    /**
     * Edits the given managed item first. A second transaction then sets the liked flag on every
     * stored row with the same id, such as its favorites copy. With likes 5, a like gives 6 and an
     * unlike gives 4. With likes 0, a like gives 1 and an unlike keeps 0, so an unlike never turns
     * 0 into -1.
     */
    public static void updateLike(Context context,WallpaperItem w,boolean like){
        Realm realm=Realm.getInstance(context);
        long id=w.getId();
        realm.beginTransaction();
        w.setLiked(like);
        if(w.getLikes()!=0) {
            w.setLikes((like ? 1 : -1) + w.getLikes());
        }
        else w.setLikes((like?1:0)+w.getLikes());
        realm.commitTransaction();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<WallpaperItem> items=realm.where(WallpaperItem.class).equalTo("id",id).findAll();
                for(int i=0;i<items.size();i++){
                    items.get(i).setLiked(like);
                }
            }
        });
        realm.close();

    }


    /**
     * Deletes every stored object of the given RealmObject class in a single transaction.
     */
    public static void removeAllLiveWallpapers(Context context, Class<? extends RealmObject> cls) {
        Realm realm = Realm.getInstance(context);
        RealmResults<? extends RealmObject> wallpapers =
                realm.where(cls).findAll();
        realm.beginTransaction();
        wallpapers.clear();
        realm.commitTransaction();
    }


    /**
     * A null object does nothing; otherwise the object is deleted inside a write transaction on
     * the application's Realm.
     */
    public static void removeFromRealm(RealmObject realmObject) {
        if(realmObject!=null) {
            Realm realm = Realm.getInstance(MineApplication.getInstance());
            realm.beginTransaction();
            realmObject.removeFromRealm();
            realm.commitTransaction();
        }
    }


    /**
     * Deletes the rows of one category only, favorites included if that category is passed.
     */
    public static void removeCatIdData(Context context, int category){
        Realm realm = Realm.getInstance(context);
        RealmResults<WallpaperItem> wallpaperItems = realm.where(WallpaperItem.class).equalTo("category", category).findAll();
        realm.beginTransaction();
        wallpaperItems.clear();
        realm.commitTransaction();
    }

    /**
     * Keeps only the rows of the given category; every other row, favorites included, is deleted.
     */
    public static void removeWithoutCatIdData(Context context, int category){
        Realm realm = Realm.getInstance(context);
        RealmResults<WallpaperItem> wallpaperItems = realm.where(WallpaperItem.class)
                .notEqualTo("category", category)
                .findAll();
        realm.beginTransaction();
        wallpaperItems.clear();
        realm.commitTransaction();
    }


    /**
     * Keeps favorites as well as the given category. With category 3, rows of category 3 and
     * FAVORITES_CAT survive and all others are deleted.
     */
    public static void removeWithoutCatIdAndFavoritesData(Context context, int category){
        Realm realm = Realm.getInstance(context);
        RealmResults<WallpaperItem> wallpaperItems = realm.where(WallpaperItem.class)
                .notEqualTo("category", category)
                .notEqualTo("category",Util.FAVORITES_CAT)
                .findAll();
        realm.beginTransaction();
        wallpaperItems.clear();
        realm.commitTransaction();
    }


    public static RealmResults<WallpaperItem> getWallpapers(Context context, int catId, int subcatNumber){
        Log.d(TAG, "getWallpapers");
        Realm realm = Realm.getInstance(context);
        // Search and favorites rows are always matched with subCatNumber 0, whatever sub-category
        // is passed; other categories filter by the given one.
        RealmResults<WallpaperItem> wallpaperItems = realm.where(WallpaperItem.class)
                .equalTo("category", catId)
                .equalTo("subCatNumber", (catId==Util.SEARCH_CAT || catId==Util.FAVORITES_CAT)?0:subcatNumber)
                .findAll();
        Log.d(TAG, "getWallpapers, size is " + wallpaperItems.size());
        return wallpaperItems;
    }
    /**
     * Returns every row of the category regardless of sub-category.
     */
    public static RealmResults<WallpaperItem> getWallpapers(Context context, int catId){
        Log.d(TAG, "getWallpapers");
        Realm realm = Realm.getInstance(context);
        RealmResults<WallpaperItem> wallpaperItems = realm.where(WallpaperItem.class)
                .equalTo("category", catId).findAll();
        Log.d(TAG, "getWallpapers, size is " + wallpaperItems.size());
        return wallpaperItems;
    }


    public static void proceedLikeLocally(Context context,WallpaperItem item,boolean setLike){
        Log.d(TAG,"proceedLikeLocally "+setLike);
        if(setLike){
            setLike(context,item);
        }
        else{
            setDislike(context,item);
        }
    }

    /**
     * LikeKeys guards against duplicates: a favorites copy is written only when the id is not yet
     * in the set, and the id is added before the write. The copy has no likes count, liked flag or
     * sub-category set here.
     */
    public static void setLike(Context context,WallpaperItem item){
        LikeKeys keys=LikeKeys.getInstance();
        Realm realm=Realm.getInstance(context);
        boolean alreadyFavorite=keys.containsLike(item.getId());
        if(!alreadyFavorite) {
            keys.addLike(item.getId());
            realm.beginTransaction();
            WallpaperItem newItem = realm.createObject(WallpaperItem.class);
            newItem.setUrlAll(item.getUrlAll());
            newItem.setFilename(item.getFilename());
            newItem.setFirstTag(item.getFirstTag());
            newItem.setTagsStr(item.getTagsStr());
            newItem.setLicense(item.getLicense());
            newItem.setId(item.getId());
            newItem.setAuthor(item.getAuthor());
            newItem.setCategory(Util.FAVORITES_CAT);
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Removes the id from LikeKeys and deletes only the favorites copies with that id; rows with
     * the same id in other categories stay.
     */
    public static void setDislike(Context context,WallpaperItem item) {
        LikeKeys.getInstance().remove(item.getId());
        Realm realm = Realm.getInstance(context);
        realm.beginTransaction();
        RealmResults<WallpaperItem> results = realm
                .where(WallpaperItem.class)
                .equalTo("id", item.getId())
                .equalTo("category", Util.FAVORITES_CAT)
                .findAll();
        results.clear();
        realm.commitTransaction();
        realm.close();
    }


}
