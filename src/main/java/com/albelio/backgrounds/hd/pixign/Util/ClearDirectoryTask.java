/*
 * Passes the first string argument to Util.clearTempDir on a background thread.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.os.AsyncTask;

public class ClearDirectoryTask extends AsyncTask<String,Void,Void>{
    @Override
    protected Void doInBackground(String... params) {
        Util.clearTempDir(params[0]);
        return null;
    }
}
