/*
 * Fetches one image over HTTP on AsyncTask's background thread and passes the decoded Bitmap to a
 * ReadyForSharing callback on the main thread. doInBackground opens the first URL argument,
 * decodes the stream and returns the bitmap, or null on an IOException. onPostExecute forwards
 * only non-null results, so the callback never sees a failed load.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at the given URL and hands it to the listener; nothing is handed on when
 * the download or the decoding fails.
 */
public class DownloadImageForSharingAsyncTask extends AsyncTask<String, Void, Bitmap> {
    final String TAG = "DownloadImageForSharing";
    private ReadyForSharing ready;

    public DownloadImageForSharingAsyncTask(ReadyForSharing ready) {
        this.ready = ready;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // Only params[0] is read; any further URLs passed to execute are ignored.
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "download failed " + params[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            ready.imageForSharingDownloaded(bitmap);
        }
    }
}
