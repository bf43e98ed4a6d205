/*
 * Gathers the static helpers the AR camera flow uses: preference access, connectivity checks,
 * launching the camera and pickers, turning their results into local paths, handing uploads to
 * AsynkTasksManager and fetching missing media. State passes between calls through one private
 * preference file: keys such as "lastVideoUrl", "picFromVid", "uploadVideo", "change_media",
 * "locked_collection" and "downloading" carry decisions from a launch to its onActivityResult and
 * to later starts. Launch helpers store "lastVideoUrl" before starting the activity, so
 * recordVideoRequest can fall back to it. recordVideoRequest then either uploads one frame as a
 * picture or calls uploadVideoToServer. New files go under AsynkTaskDownloadFile.pathToDir, which
 * checkAppDirExists creates on demand.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Helpers shared by the camera, the dialogs, the list and the server tasks.
 */
public class UtilMethods {

    public static final String KEY_USER_EMOTIONS = "user_emotions";
    /**
     * There are 62 letters and digits, so an 8-character name from getRandomString has 62^8, about
     * 2.2e14, possible values.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Every helper here reads and writes this one private file named by
     * SessionManagement.PREF_NAME, so any code that opens that name sees the keys written here.
     */
    public static SharedPreferences getSharedPreferences(Activity activity) {
        return activity.getSharedPreferences(SessionManagement.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static Typeface getTypeface(Activity activity) {
        // A new Typeface is built from the bundled asset on each call; nothing is cached here.
        return Typeface.createFromAsset(activity.getAssets(), "proxima.otf");
    }

    public static void checkAppDirExists() {
        File dir = new File(AsynkTaskDownloadFile.pathToDir);
        // mkdirs also creates any missing parent folders of the app folder.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Safe to call from any thread: the toast is shown on the UI thread.
     */
    public static void showCustomToast(final String text, final Activity activity) {
        // runOnUiThread runs the toast at once when already on the UI thread and otherwise posts
        // it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static boolean checkInternetConnection(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, hence the null check; a
        // network that is still connecting counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A file counts as playable when the media player can open it.
     */
    public static boolean checkVideoPlayable(File video, Activity activity) {
        // Checking existence first keeps a missing file from reaching the media player at all.
        if (!video.exists()) {
            return false;
        }
        // MediaPlayer.create returns null when it cannot prepare the source; a player that does
        // open is released at once, because only the ability to open it is being tested.
        MediaPlayer player = MediaPlayer.create(activity, Uri.fromFile(video));
        if (player == null) {
            return false;
        }
        player.release();
        return true;
    }

    public static ImageLoader getImageLoader(Activity activity) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is configured only on first use, and with
        // the application context rather than the activity.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
        return imageLoader;
    }

    public static void hideRow(View row) {
        if (row != null) {
            row.setVisibility(View.GONE);
        }
    }

    public static boolean isAlphaNumeric(String text) {
        // matches must cover the whole string, and "+" needs at least one character: "ab12" gives
        // true, while "ab-12" and "" give false.
        return text.matches("[A-Za-z0-9]+");
    }

    /**
     * Starts the camera recording into a new file of the app folder. Its path is kept as
     * "lastVideoUrl", where onActivityResult takes it from.
     */
    public static String startRecordNewVideo(Activity activity) {
        checkAppDirExists();
        // Only the name is chosen here; the camera app writes the file to the EXTRA_OUTPUT URI.
        File video = new File(AsynkTaskDownloadFile.pathToDir, "video_" + getRandomString(8) + ".mp4");
        // commit writes synchronously, so the path is stored before the camera app takes over.
        getSharedPreferences(activity).edit().putString("lastVideoUrl", video.getAbsolutePath()).commit();
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
        activity.startActivityForResult(intent, EmotionsARCamera.VIDEO_CAPTURE_REQUEST_CODE);
        // The caller also gets the path directly, besides the stored copy.
        return video.getAbsolutePath();
    }

    public static void startIntentPickFile(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any video type may be chosen; getUrlFromData later turns the returned URI into a path.
        intent.setType("video/*");
        activity.startActivityForResult(intent, EmotionsARCamera.VIDEO_PICK_REQUEST_CODE);
    }

    /**
     * IMAGE_CAPTURE_REQUEST_CODE takes a picture into the app folder (its path kept as
     * "lastVideoUrl", which onActivityResult falls back on); any other request code picks an
     * image from the gallery.
     */
    public static void createIntentForResult(Activity activity, int requestCode) {
        Intent intent;
        if (requestCode == EmotionsARCamera.IMAGE_CAPTURE_REQUEST_CODE) {
            checkAppDirExists();
            File picture = new File(AsynkTaskDownloadFile.pathToDir, "picture_" + getRandomString(8) + ".jpg");
            getSharedPreferences(activity).edit().putString("lastVideoUrl", picture.getAbsolutePath()).commit();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        // The caller's request code is passed through unchanged, so onActivityResult can tell a
        // camera capture from a gallery pick by it.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The local path of the content a picker or the camera returned, or null when there is none.
     */
    public static String getUrlFromData(Intent data, Activity activity) {
        // A camera that was given EXTRA_OUTPUT may return no data; null then lets
        // recordVideoRequest fall back to its argument or the stored path.
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        // A file: URI already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Other URIs are resolved by asking their provider for the DATA column. When the provider
        // returns no row, the result stays null.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }

    /**
     * Uploads a picked or recorded video. Request code 0 resumes the pending upload. With
     * "picFromVid" set, a frame of the video is uploaded as the emotion's picture instead.
     */
    public static void recordVideoRequest(Activity activity, int requestCode, String pathToVideoFile, Intent data) {
        SharedPreferences sp = getSharedPreferences(activity);
        String path = getUrlFromData(data, activity);
        // The path is chosen in this order: the returned data, then the argument, then the stored
        // "lastVideoUrl". Request code 0 always takes the stored value; for example, 0 with a
        // picked "/a.mp4" still uploads lastVideoUrl. When all are empty, path ends as "".
        if (path == null || path.isEmpty()) {
            path = pathToVideoFile;
        }
        if (requestCode == 0 || path == null || path.isEmpty()) {
            path = sp.getString("lastVideoUrl", "");
        }

        if (sp.getBoolean("picFromVid", false)) {
            // The flag is cleared before it is used, so it applies to one upload only and the next
            // one goes down the video branch.
            sp.edit().putBoolean("picFromVid", false).commit();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap frame = null;
            try {
                // setDataSource throws on an unreadable path. frame then stays null, saveBitmap
                // returns null and nothing is uploaded.
                retriever.setDataSource(path);
                frame = retriever.getFrameAtTime();
                retriever.release();
            } catch (Exception e) {
                ELog.d("com.cb.emotions", "Could not read a frame of " + path);
            }
            String framePath = saveBitmap(frame);
            if (framePath != null) {
                // The task code follows "locked_collection", the same switch uploadVideoToServer
                // uses to choose between 4 and 15.
                AsynkTasksManager manager = new AsynkTasksManager(activity, sp.getBoolean("locked_collection", false) ? 11 : 3);
                manager.setParams(sp.getString("accountEmail", ""), null, null, sp);
                manager.setFileUrl(framePath);
                // The frame is sent under IMAGE_PICK_REQUEST_CODE, the code a gallery pick uses.
                manager.setIntentRequest(EmotionsARCamera.IMAGE_PICK_REQUEST_CODE);
                manager.execute();
            }
        } else {
            uploadVideoToServer(activity, path);
        }
    }

    /**
     * Uploads the video of the emotion being created (task 4, or 15 for secure content) or
     * changed (task 18). Without a connection the upload is kept for the camera's next start.
     */
    public static void uploadVideoToServer(Activity activity, String path) {
        SharedPreferences sp = getSharedPreferences(activity);
        if (!checkInternetConnection(activity)) {
            // The path is stored again because a resumed call with request code 0 in
            // recordVideoRequest reads it back from "lastVideoUrl".
            sp.edit().putBoolean("uploadVideo", true).putString("lastVideoUrl", path).commit();
            return;
        }
        // Clearing the flag before the task starts keeps a later start from resuming this same
        // upload.
        sp.edit().putBoolean("uploadVideo", false).commit();
        int taskToDo = 4;
        // "change_media" is checked first: with both flags true the task is 18.
        if (sp.getBoolean("change_media", false)) {
            taskToDo = 18;
        } else if (sp.getBoolean("locked_collection", false)) {
            taskToDo = 15;
        }
        AsynkTasksManager manager = new AsynkTasksManager(activity, taskToDo);
        manager.setParams(sp.getString("accountEmail", ""), null, null, sp);
        manager.setFileUrl(path);
        manager.setFinalizeImage(true);
        manager.execute();
    }

    /**
     * A smaller copy of the picture, halving its size until it is under the upload limit.
     */
    public static String getLowerImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample sizes 2, 4, 8, 16, 32 and 64 are tried, six decodes at most. Each one cuts width
        // and height by that factor and is saved as a new JPEG. The first file under
        // MAX_UPLOAD_PIC_SIZE megabytes wins. If the original cannot be decoded, or still does not
        // fit at 64, the result is null.
        for (options.inSampleSize = 2; options.inSampleSize <= 64; options.inSampleSize *= 2) {
            String lowerPath = saveBitmap(BitmapFactory.decodeFile(path, options));
            if (lowerPath == null) {
                return null;
            }
            // The limit is in megabytes; multiplying by 1024*1024 turns it into the byte count
            // that File.length reports.
            if (new File(lowerPath).length() < EmotionsARCamera.MAX_UPLOAD_PIC_SIZE * 1024 * 1024) {
                return lowerPath;
            }
        }
        return null;
    }

    private static String saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        checkAppDirExists();
        // Each saved picture gets a fresh random name in the app folder; the compression uses JPEG
        // quality 90.
        File file = new File(AsynkTaskDownloadFile.pathToDir, "picture_" + getRandomString(8) + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            // Any write error gives null, the same result as a null bitmap, so callers check only
            // for null.
            return null;
        }
        return file.getAbsolutePath();
    }

    public static String getRandomString(int length) {
        Random random = new Random();
        // Each character is drawn uniformly from CHARS; a length of 0 gives "".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return text.toString();
    }

    public static String getFileExtension(String path) {
        int dot = path.lastIndexOf(".");
        // The dot is kept: "/a/b.mp4" gives ".mp4", and a path without a dot gives "".
        return dot == -1 ? "" : path.substring(dot);
    }

    /**
     * Downloads the server files that are not on the device yet. Multicontent downloads in flight
     * are listed by vid permalink in "downloading", so none starts twice.
     */
    public static void downloadNonLocalFiles(Activity activity) {
        DbHandler db = new DbHandler(activity);
        // Each stored emotion is asked to save both its image and its file locally.
        for (EmotionLocal emotion : db.getAllEmotions()) {
            emotion.saveImageInLocal(activity);
            emotion.saveFileInLocal(activity);
        }
        SharedPreferences sp = getSharedPreferences(activity);
        for (Multicontent multi : db.getAllMulticontents()) {
            // The list is re-read on each pass, so permalinks added earlier in this loop are
            // already seen.
            String downloading = sp.getString("downloading", "");
            String local = multi.getImageLocalUrl();
            // A row downloads only when its local image path is unset or missing on disk and its
            // permalink is not yet in the list. Permalinks are appended with no separator: with
            // "vid-1" listed, "vid-2" starts a download and the list becomes "vid-1vid-2".
            if ((local == null || !new File(local).exists()) && !downloading.contains(multi.getVidPermalink())) {
                sp.edit().putString("downloading", downloading + multi.getVidPermalink()).commit();
                multi.downloadImage(activity);
            }
        }
    }
}
