/*
 * Deletes, on a background thread, every cached wallpaper row whose category equals the integer
 * passed as first argument.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.os.AsyncTask;

import com.albelio.backgrounds.hd.pixign.MineApplication;

public class ClearOneCategoryDataTask extends AsyncTask<Integer,Void,Void> {
    @Override
    protected Void doInBackground(Integer... params) {
        MyDatabaseHelper.removeCatIdData(MineApplication.getInstance(),params[0]);
        return null;
    }
}
