/*
 * Shows one full-size image in a zoomable view, loaded by Picasso from the base URL plus "big/"
 * plus the file name taken from the fragment arguments. The host PageZoomActivity's progress
 * indicator stays visible until the load succeeds or fails. A toolbar offers a back arrow that
 * pops the fragment back stack and a popup menu with a download item. Download fetches a
 * density-specific version of the image on a background task and skips it if a file of that name
 * already exists in the WallpapersQHD folder on external storage. Otherwise it raises the image's
 * rating, and a second background task writes the bitmap and reports the outcome in a toast.
 */
package com.albelio.backgrounds.hd.pixign.Fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.albelio.backgrounds.hd.pixign.Adapter.DownloadImageForSharingAsyncTask;
import com.albelio.backgrounds.hd.pixign.Adapter.ReadyForSharing;
import com.albelio.backgrounds.hd.pixign.MineApplication;
import com.albelio.backgrounds.hd.pixign.PageZoomActivity;
import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.ScreenDensity;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.RaitingUpAsyncTask;
import com.albelio.backgrounds.hd.pixign.Util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FragmentZoomedImage extends Fragment implements View.OnClickListener{

    /**
     * Used as a URL prefix: a folder such as "big/" or a density folder is appended, then
     * imageFilenameUrl.
     */
    String imageBaseUrl;
    String imageFilenameUrl;
    Long imageId;

    SubsamplingScaleImageView itZoom;

    Toolbar toolbar_zoomed_image;
    private View view;
    ImageView imageMenu;

    private MyDatabaseHelper helper = MyDatabaseHelper.getInstance();
    private final String LOG = "image_log";

    private int currentItem;

    final String CURRENT_TAG = "current_tag";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records whether the activity's progress indicator was showing, so onCreateView can
        // restore that state after recreation instead of showing it again.
        outState.putBoolean("progressVisibility",((PageZoomActivity)getActivity()).roundProgress.getVisibility()==View.VISIBLE?true:false);

        }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // view must be set before initToolbar and initViews, which look up their children in it.
        view = inflater.inflate(R.layout.fragment_zoomed_image,container,false);
        initToolbar();
        initViews();

        Bundle bundle = getArguments();
        imageBaseUrl = bundle.getString("url_full_image_base");
        imageFilenameUrl = bundle.getString("url_full_image_filename");
        imageId = bundle.getLong("id");
        currentItem = bundle.getInt(PageZoomActivity.CURRENT_PAGER_ITEM);

                // After recreation the saved visibility is restored; on first creation the
                // progress shows until the Picasso target clears it.
                if (savedInstanceState != null) {
                    ((PageZoomActivity)getActivity()).setProgressVisibility(savedInstanceState.getBoolean("progressVisibility"));

            }else{
            ((PageZoomActivity)getActivity()).setProgressVisibility(true);
        }
        loadImageUrl(imageBaseUrl + "big/" + imageFilenameUrl);



        return view;
    }

    private void initViews(){

        itZoom = (SubsamplingScaleImageView) view.findViewById(R.id.imageTouch);
        // The view stays disabled until a bitmap arrives, so it ignores gestures while empty.
        itZoom.setEnabled(false);

    }

    /**
     * One-shot flag that starts false for each fragment instance and is set by the first touch on
     * the loaded image.
     */
    boolean isChangedScaleType;
    private void loadImageUrl(String string_url){

        Target targetImage = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // The fragment may already be detached when Picasso delivers the bitmap, in which
                // case getActivity() is null.
                if((PageZoomActivity)getActivity()!=null){
                ((PageZoomActivity)getActivity()).setProgressVisibility(false);
                }
                itZoom.setImage(ImageSource.bitmap(bitmap));
                itZoom.setEnabled(true);

                itZoom.setZoomEnabled(true);
                itZoom.setPanEnabled(true);

                // The image first fills the view at scale 1, centred on its horizontal middle and
                // its top edge (y 0), so its top part shows first. For example, with a source
                // width of 1201 the integer division gives a centre of (600, 0).
                itZoom.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                itZoom.setScaleAndCenter(1f, new PointF(itZoom.getSWidth()/2,0));
                itZoom.setMaxScale(3f);
                // on the first touch switch to center-inside so the whole image can be zoomed out to
                itZoom.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(!isChangedScaleType){
                            itZoom.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                            isChangedScaleType = true;
                        }

                        // Returning false leaves the event to the view, so pan and zoom still work
                        // on the touch that switched the scale type.
                        return false;
                    }
                });
               Log.d(LOG,"onBitmapLoaded");
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.d(LOG,"onBitmapFailed");
                if(getActivity()!=null){
                    ((PageZoomActivity)getActivity()).setProgressVisibility(false);
                }

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d(LOG,"onPrepareLoad");
            }
        };

        Picasso.with(getActivity().getApplicationContext()).load(string_url).into(targetImage);
        // keeps a strong reference to the target so it is not garbage collected during loading
        itZoom.setTag(targetImage);

    }

    private void initToolbar(){

        // The toolbar becomes the action bar with an empty title, so only the custom arrow and
        // menu icons show. Both icons send clicks to this fragment, and onClick dispatches on the
        // view id.
        toolbar_zoomed_image = (Toolbar) view.findViewById(R.id.toolbar_zoomed_image);
        ((PageZoomActivity)getActivity()).setSupportActionBar(toolbar_zoomed_image);
        getActivity().setTitle("");
        ImageView imageLeftArrow = (ImageView) toolbar_zoomed_image.findViewById(R.id.imageLeftArrow);
        imageLeftArrow.setOnClickListener(this);
        imageMenu = (ImageView) toolbar_zoomed_image.findViewById(R.id.imageMenu);
        imageMenu.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imageLeftArrow:
                getFragmentManager().popBackStack();
                break;
            case R.id.imageMenu:
                imageMenuPressed();
                break;
            default:
                break;
        }

    }

    private void imageMenuPressed(){
    // The popup is anchored to the menu icon and only the download item is handled; every item
    // click returns true, so it counts as consumed.
    PopupMenu popup = new PopupMenu(getActivity(), imageMenu);
    //Inflating the Popup using xml file
    popup.getMenuInflater().inflate(R.menu.menu_pager_zoom, popup.getMenu());

    //registering popup with OnMenuItemClickListener
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.download:
                    Log.d("mylog", "button clicked to download image");
                    downloadImage();
                    break;
            }
            return true;
        }
    });

    popup.show(); //showing popup menu
    }

    private void openShareApp(){

        // The callback writes the downloaded bitmap to a JPEG file and offers that file in a share
        // chooser. It always downloads the "big/" version.
        ReadyForSharing ready = new ReadyForSharing() {
            @Override
            public void imageForSharingDownloaded(Bitmap bitmap) {
                File outputFile = getFileFromBitmap(bitmap);
                startIntent(outputFile);
            }
        };

        DownloadImageForSharingAsyncTask task = new DownloadImageForSharingAsyncTask(ready);
        task.execute(imageBaseUrl+"big/"+imageFilenameUrl);

    }


    private void downloadImage(){
        ((PageZoomActivity)getActivity()).setProgressVisibility(true);

        // The density folder comes from Util: the URL is imageBaseUrl +
        // Util.getImageTypeByDensity(density) + imageFilenameUrl. The progress shown here is
        // cleared by BitmapLoadingAsyncTask.
        ScreenDensity screenDensity = Util.getDeviceDpi(getContext(),Util.isTablet(getContext()));
        String proper_url = imageBaseUrl+
                Util.getImageTypeByDensity(screenDensity)+ imageFilenameUrl;

        BitmapLoadingAsyncTask task = new BitmapLoadingAsyncTask();
        task.execute(proper_url);
    }

    private void saveImageLocally(final Bitmap _bitmap,final File outputFile){


        AsyncTask<Bitmap, Void, String> task = new AsyncTask<Bitmap, Void, String>() {

            // Returns the absolute path on success and null on any exception. The bitmap is
            // recycled after compress, so callers must not use it again. PNG is lossless, so the
            // quality of 90 has no effect.
            protected String doInBackground(Bitmap... params) {
                //returns image path string if succeed.
                String imagePath;
                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    params[0].compress(Bitmap.CompressFormat.PNG, 90, out);
                    params[0].recycle();
                    imagePath = outputFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    imagePath = null;
                }
                return imagePath;
            }

            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // On success the toast shows the saved file path; on failure s is null and the
                // toast says the image was not saved.
                Toast.makeText(MineApplication.getInstance(), s != null ? s : MineApplication.getInstance().getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
            }

        };
        task.execute(_bitmap);


    }

public File getAlbumStorageDir(String albumName) {

    File file = new File(Environment.getExternalStorageDirectory(), albumName);
    // mkdirs also returns false when the directory already exists, so this log line appears on
    // every call after the first. The File is returned either way.
    if (!file.mkdirs()) {
        Log.d("mylog", "Directory not created");
    }
    return file;
}

    @NonNull
    private File getFileFromBitmap(Bitmap bitmap) {
        // The bitmap is compressed to JPEG at quality 90 into memory, then written over any file
        // of the same name. An IOException is only logged, and the File is returned even if
        // nothing was written.
        File dir = getAlbumStorageDir("WallpapersQHD");

        File outputFile = new File(dir,imageFilenameUrl);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] bitmapdata = bos.toByteArray();
        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFile;
    }

    private void startIntent(File outputFile){
        if(getActivity() != null) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/jpeg");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_app_text));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.new_sharing_text_subject));
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
        }
    }

    /**
     * Compares full path strings. listFiles builds each child from the directory path, so for a
     * directory D and the name a.jpg both sides read "D/a.jpg". An unreadable directory counts as
     * not downloaded.
     */
    private boolean alreadyDownloaded(File dir, String fullFileName){
        boolean alreadyDownloaded = false;
        File[] filesArray = dir.listFiles();
        // the directory can't be read, e.g. when external storage is unavailable
        if(filesArray == null){
            return alreadyDownloaded;
        }
        Log.e(CURRENT_TAG,String.valueOf(filesArray.length));
        for(File currentFile: filesArray){
            if(fullFileName.equals(currentFile.toString())){
                Log.d(CURRENT_TAG,"image already downloaded earlier");
                alreadyDownloaded = true;
                return alreadyDownloaded;
            }
        }
        Log.d(CURRENT_TAG,"image no downloaded earlier");
        return alreadyDownloaded;
    }

    class BitmapLoadingAsyncTask extends AsyncTask<String, Void,Bitmap>{
        /**
         * Replaced in doInBackground by the last URL segment, then read in onPostExecute to name
         * the output file. If getFileName returns null, it stays null.
         */
        String fileName = "deafult_filenane.jpg";
        /**
         * The activity that started the download, kept so the posted UI work still has it when
         * the fragment has left its activity in the meantime.
         */
        final PageZoomActivity activity = (PageZoomActivity) getActivity();
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap =null;


            try {
                fileName = getFileName(params[0]);


                File dir = getAlbumStorageDir("WallpapersQHD");

               String fullFileName = dir.toString()+"/"+fileName;
                //check are files already downloaded earlier
                if(alreadyDownloaded(dir,fullFileName)){
                    // The toast and the progress release are posted to the UI thread because
                    // doInBackground runs off it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,activity.getString(R.string.already_downloaded),Toast.LENGTH_SHORT).show();
                            //release progress bar
                            activity.setProgressVisibility(false);

                        }
                    });
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                    // neither a save nor the "not saved" toast happens. The posted runnable above
                    // is what clears the progress on this path.
                    cancel(true);
                }else {
                    //raiting up here as image not downloaded, so MUST DOWNLOAD new image
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //call up raiting for image
                            RaitingUpAsyncTask task = new RaitingUpAsyncTask();
                            task.execute(imageId);

                        }
                    });

                    // downnloading new image
                    URL imageUrl = new URL(params[0]);
                    // A plain GET request; if getInputStream throws an IOException, for example on
                    // an error status, it is caught below and the bitmap stays null.
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setDoInput(true);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for undecodable data; onPostExecute then says the
                    // image was not saved.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // On a null bitmap, from an IOException or failed decode, no file is written and the
            // user is told so. The progress is released either way.
            if(bitmap!=null){
                File dir = getAlbumStorageDir("WallpapersQHD");

                File outputFile = new File(dir,fileName);
                saveImageLocally(bitmap,outputFile);
            } else {
                Toast.makeText(MineApplication.getInstance(), R.string.image_not_saved, Toast.LENGTH_LONG).show();
            }
            // This uses the fragment's current activity rather than the captured one, so the
            // progress is left alone if the fragment has been detached.
            if(getActivity()!=null) {
                ((PageZoomActivity) getActivity()).setProgressVisibility(false);
            }

        }

        /**
         * Takes the segment after the last "/": "base/hd/a.jpg" gives "a.jpg". A string without
         * "/" splits into one element and yields null. Because split drops trailing empty strings,
         * "x/y/" yields "y".
         */
        private String getFileName(String param){
            String nameFile =null;
            String[] url = param.split("/");
            if(url.length>1){
                nameFile = url[url.length-1];
            }

            return nameFile;
        }

    }
}
