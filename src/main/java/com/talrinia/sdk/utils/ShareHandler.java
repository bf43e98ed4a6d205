/*
 * Hands files or text to other apps through an ACTION_SEND chooser, and writes an ImageView's
 * bitmap to a PNG in the public Downloads folder so it can be shared by Uri. DownloadVidAndShare
 * opens a spinner dialog in its constructor. It then restarts an emotion's video download in the
 * background and polls the database until the stored record reports the video as downloaded or
 * roughly 20 seconds pass. Back on the UI thread it either passes the record's local video path to
 * share with type 1 or shows a toast, and dismisses the dialog in both cases.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrinia.sdk.R;
import com.talrinia.sdk.models.EmotionLocal;

import java.io.File;
import java.io.FileOutputStream;

public class ShareHandler {

    /**
     * This method handles the prompt and send to external apps that share the video/img/audio, etc
     *
     * @param type   - 1 = Vid, 2 = Audio, 3 = image, 4 = text
     * @param URL    - The path of the file, or the text to share when type is 4
     * @param parent - The activity
     */
    public static void share(int type, String URL, Activity parent) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The type picks the MIME type; a value outside 1 to 4 sets no type but still falls
        // through to the stream branch below.
        switch (type) {
            case 1:
                sendIntent.setType("video/mp4");
                break;
            case 2:
                sendIntent.setType("audio/mp3");
                break;
            case 3:
                sendIntent.setType("image/jpg");
                break;
            case 4:
                sendIntent.setType("text/plain");
                break;
        }
        if (type == 4) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, URL);
        } else {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + URL));
        }
        parent.startActivity(Intent.createChooser(sendIntent, "EmotionsAPP"));
    }

    public static void share_image(Activity parent, String URL) {
        // A null path shows an error toast instead of opening the chooser.
        if (URL != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + URL));
            parent.startActivity(Intent.createChooser(sendIntent, "EmotionsAPP"));
        } else {
            Toast.makeText(parent, parent.getResources().getString(R.string.error_sharing), Toast.LENGTH_LONG).show();
        }


    }

    public static Uri getLocalBitmapUri(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        // Only a BitmapDrawable can be written out; any other drawable, or none at all since null
        // fails instanceof, returns null.
        if (drawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else {
            return null;
        }
        Uri bmpUri = null;
        try {
            // The millisecond timestamp in the name gives each call its own file instead of
            // overwriting the previous share image.
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (Exception e) {
            // Any failure creating or writing the file is only printed, so the method returns
            // null.
            e.printStackTrace();
        }
        return bmpUri;
    }

    // AsyncTask that restarts the video download, waits for it to finish and then shares the video
    public static class DownloadVidAndShare extends AsyncTask<Void, Integer, Boolean> {

        DbHandler dbHandler;
        ProgressDialog barProgressDialog;
        Activity activity;
        EmotionLocal emotion;

        public DownloadVidAndShare(EmotionLocal emotion, DbHandler dbHandler, Activity activity) {
            this.emotion = emotion;
            this.dbHandler = dbHandler;
            this.activity = activity;
            barProgressDialog = new ProgressDialog(activity);
            barProgressDialog.setTitle("Downloading video...");
            barProgressDialog.setMessage("Download in progress...");
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            barProgressDialog.setCancelable(true);
            barProgressDialog.show();
        }


        @Override
        protected Boolean doInBackground(Void... args) {
            // The download flags are reset to 0 and stored before the download restarts, so the
            // loop below waits for a fresh 1 rather than reading an old value.
            emotion.stopDownload();
            emotion.setDownloadingVideo(0);
            emotion.setVideoDownloaded(0);
            dbHandler.updateEmotion(emotion);
            emotion.saveFileInLocal(activity);
            int counter = 0;
            boolean downloaded = false;
            String perma = emotion.getPermalink();
            // Each pass sleeps 500 ms and then reloads the record by permalink. Once counter
            // passes 40, after about 20.5 seconds, it gives up. An interrupted sleep does not
            // advance counter.
            while (!downloaded) {
                try {
                    Thread.sleep(500);
                    counter++;
                } catch (Exception e) {
                }
                // Reassigning emotion from the latest database record means onPostExecute shares
                // the path stored there.
                dbHandler = new DbHandler(activity);
                emotion = dbHandler.findEmotion(perma);
                if (emotion.getVideoDownloaded() == 1) {
                    downloaded = true;
                }
                if(counter > 40){
                    break;
                }
                if (downloaded) {
                    break;
                }
            }
            return downloaded;
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            // False means the poll timed out before the record showed the video as downloaded.
            if(downloaded){
                ShareHandler.share(1, emotion.getVid_path_local(), activity);
            }else{
                UtilMethods.showCustomToast("Video was not downloaded.", activity);
            }
            barProgressDialog.dismiss();
            super.onPostExecute(downloaded);
        }
    }


}
