package com.albelio.backgrounds.hd.pixign.Adapter;

import android.graphics.Bitmap;

/**
 * Called by DownloadImageForSharingAsyncTask with the downloaded image.
 */
public interface ReadyForSharing {
    /**
     * Called on the main thread, and only ever with a non-null bitmap.
     */
    void imageForSharingDownloaded(Bitmap bitmap);
}
