/*
 * Connects to the media scanner as soon as it is constructed, scans the single file once the
 * connection is up, and disconnects after the scan completes. The constructor call alone drives
 * the whole sequence through these two callbacks.
 */
package com.albelio.backgrounds.hd.pixign.Fragments;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Tells the media scanner about one saved file, so it shows in the gallery.
 */
public class NewSingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    final String TAG = "NewSingleMediaScanner";
    private MediaScannerConnection connection;
    private File file;

    public NewSingleMediaScanner(Context context, File file) {
        this.file = file;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d(TAG, "scanned " + path);
        connection.disconnect();
    }
}
