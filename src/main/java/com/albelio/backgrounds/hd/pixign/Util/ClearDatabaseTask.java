/*
 * Deletes, on a background thread, every cached wallpaper row whose category is neither the
 * integer passed as first argument nor the favorites category.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.os.AsyncTask;
import android.util.Log;

import com.albelio.backgrounds.hd.pixign.MineApplication;

public class
        ClearDatabaseTask extends AsyncTask<Integer,Void,Void> {
    final String TAG="ClearDatabaseTask";
    @Override
    protected Void doInBackground(Integer... params) {
        Log.d(TAG,"cat id is "+params[0]);
        MyDatabaseHelper.removeWithoutCatIdAndFavoritesData(MineApplication.getInstance(),params[0]);
        return null;
    }
}
