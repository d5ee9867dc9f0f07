/*
 * Downloads a GIF or MP4 over HTTP GET into a file on shared storage and publishes percent
 * progress while it streams. The constructor builds the default URL from the base, the quality
 * folder and the filename, and doInBackground uses that URL unless a URL is passed as argument.
 * doInBackground always returns null. Its results reach subclasses only through the protected
 * fields localPath, loadingSuccess and loadHd, which are set during the download.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoadingTask extends AsyncTask<String, Integer, Bitmap> {

    InputStream input = null;
    protected OutputStream output = null;
    HttpURLConnection connection = null;
    protected boolean loadingSuccess = false;
    protected boolean loadHd=false;
    String TAG="ImageLoadingTask";
    protected String localPath=null;
    public static final int EVENT_TYPE_LOAD_SUCCESS = 1;
    public static final int EVENT_TYPE_PROGRESS_UPDATE =2;
    public static final int EVENT_TYPE_MESSENGER_CHOICED=3;
    String url;
    private String baseUrl;
    private String filename;
    private String imageQuality;
    protected long id;
    protected boolean video;
     boolean saveTemporary=false;


    public ImageLoadingTask(String baseUrl,String filename,String imageQuality,long id,boolean saveTemp,boolean isVideo){
        this.saveTemporary=saveTemp;
        this.baseUrl=baseUrl;
        this.filename=filename;
        this.imageQuality=imageQuality;
        this.id=id;
        url=baseUrl + imageQuality + (filename) +( (isVideo)?".mp4":".gif");
        video=isVideo;
    }
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap;
        try {
            int count;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            // An explicit first argument overrides the URL built in the constructor.
            URL url = new URL(params.length == 0 ? this.url : params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            // On any non-200 status nothing is written. loadHd becomes true only for a 404 on a
            // "qhd/" request and is false for every other failed status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if(connection.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND
                        && imageQuality!=null && imageQuality.equals("qhd/"))loadHd=true;
                else loadHd=false;
                bitmap = null;
                return bitmap;
            }
            // Gives -1 when the server sends no length, and then no progress is published at all.
            int fileLength = connection.getContentLength();
            byte data[] = new byte[4096];
            long total = 0;input = connection.getInputStream();
            // Files go under EmojiAnimations, or its EmojiSent subfolder when saveTemporary is
            // set. Each keeps the remote filename and the extension that matches isVideo.
            String path="EmojiAnimations"+(saveTemporary?"/EmojiSent":"");
            String localPath=Util.getAlbumStorageDir(path)+"/"+filename + ( (video)?".mp4":".gif" );

            Log.d(TAG,"set wallpaper "+localPath);
            File file=new File(localPath);
            // Set before any bytes are written, so the field holds the path even if the download
            // later fails or is cancelled.
            this.localPath=localPath;
            // A file of the same name is replaced rather than appended to.
            if(file.exists())file.delete();
            output =  new FileOutputStream(localPath);
            while ((count = input.read(data)) != -1) {
                // On cancel the bytes already written stay in the file; the finally block still
                // closes both streams and disconnects.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;

                if (fileLength > 0) {
                    // The product is computed as a long, so large files do not overflow: 1,024 of
                    // 4,096 bytes publishes 25.
                    publishProgress((int) (total * 100 / fileLength));

                }
                output.write(data, 0,count );
            }

            // Success means at least one byte arrived. An IOException skips this line and leaves
            // the flag false.
            loadingSuccess= !(total<=0);

        }  catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (output != null) {
                    output.close();

                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();

        }
        output = null;
        input = null;

        return null;
    }
}
