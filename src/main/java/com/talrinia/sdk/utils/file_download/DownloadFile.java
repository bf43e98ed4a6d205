/*
 * Downloads a remote file into an app folder on external storage and then offers it for sharing as
 * an image. The constructor splits the URL into a base name and an extension and shows a spinner
 * dialog. doInBackground streams the file to pathToDir plus name and extension and returns a
 * status code: 0 on success, 2 on an exception, 100 when there is no extension. onPostExecute
 * dismisses the dialog, then shares the saved path on 0 or logs the failure.
 */
package com.talrinia.sdk.utils.file_download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talrinia.sdk.utils.ELog;
import com.talrinia.sdk.utils.ShareHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<Integer, Integer, Integer> {
    private final int TIMEOUT_CONNECTION = 5000;//5sec
    private final int TIMEOUT_SOCKET = 10000; //10sec

    public static final String FOLDER_APP_DESTINATION = "emotionsAPP";

    private String tag = "com.cb.emotions";
    private String extension = "";
    private String result = "";
    private String localPath = "";
    private String filename = ""; /*The difference between filename and localpath is that filename is the name of the file without extension, like image.
    * Localpath is the local folder + filename + extension, like sdcard/emotionsAPP/image.png*/

    private ProgressDialog barProgressDialog;
    private Activity activity;
    private String fileLocationUrl;
    public static final String pathToDir = Environment.getExternalStorageDirectory() + "/" + FOLDER_APP_DESTINATION + "/";

    public DownloadFile(Activity activity, String remote_url) {
        this.activity = activity;
        this.fileLocationUrl = remote_url;

        String[] remote_filename = remote_url.split("\\/");
        String[] filenameArray = remote_filename[remote_filename.length - 1].split("\\.");
        if (filenameArray.length < 2) {
            // no extension in the url
            this.extension = null;
            this.filename = filenameArray.length == 0 ? "" : filenameArray[0];
        } else {
            this.extension = filenameArray[filenameArray.length - 1];
            this.filename = filenameArray[filenameArray.length - 2];
        }

        ELog.d(tag, "File extension is: " + extension);
        // An empty base name, as from ".png", is replaced by a name built from "emotion-" and the
        // current milliseconds.
        if(filename.length() == 0){
            filename = "emotion-" + String.valueOf(System.currentTimeMillis());
        }

        barProgressDialog = new ProgressDialog(activity);
        barProgressDialog.setIndeterminate(true);
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        barProgressDialog.setCancelable(true);

        barProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Integer... args) {
        // The literal string "null" counts as a missing extension as well, as in a URL ending in
        // "file.null".
        if (null != extension && !extension.equals("null")) {
            try {
                URL url;

                url = new URL(fileLocationUrl);
                long startTime = System.currentTimeMillis();
                Log.i(tag, "Download beginning: " + fileLocationUrl);
                URLConnection ucon = url.openConnection();
                // Each read may wait up to 10 seconds and the connect up to 5.
                ucon.setReadTimeout(TIMEOUT_SOCKET);
                ucon.setConnectTimeout(TIMEOUT_CONNECTION);

                File emotionsDir = new File(pathToDir);
                if (!emotionsDir.exists()) {
                    // mkdir creates only the final folder, not any missing parent.
                    emotionsDir.mkdir();
                }
                localPath = emotionsDir + "/" + filename + "." + extension;
                ELog.d(tag, "File location in local folder is: " + localPath);

                //save
                File file = new File(localPath);

            /*
             * Replace any existing file with this name by a new, empty one.
             */

                if (file.exists()) {
                    // Deleting first means a repeated download of the same name replaces the
                    // earlier file.
                    file.delete();
                }
                file.createNewFile();
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 2048);
                InputStream inStream = bis;
                OutputStream outStream = new FileOutputStream(localPath);
                byte[] buff = new byte[2048];
                int len;

                Log.i(tag, "Buffers ready");
                // Data is copied in 2048-byte chunks until read returns -1 at the end of the
                // stream.
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                }

                outStream.flush();
                outStream.close();
                inStream.close();

                // Integer division means a download under one second logs as 0 sec.
                Log.i(tag, "Download completed in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");


                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, whether in connecting, a timeout or writing, keeps its message in
                // result and returns 2.
                result = e.getMessage();
                return 2;
            }

        } else {
            return 100;
        }
    }

    @Override
    protected void onPostExecute(Integer uploadResult) {

        // The dialog is cancelable, so it may already be gone before this check runs.
        if (barProgressDialog != null && barProgressDialog.isShowing()) {
            barProgressDialog.dismiss();
        }
        switch (uploadResult) {
            case 0:
                // localPath is set only after a successful download, which is the only case that
                // reaches this share call.
                ShareHandler.share_image(activity, this.localPath);
                break;
            case 2:
                Log.e(tag, "Error while downloading file: " + fileLocationUrl);
                break;
            case 100:
                Log.e(tag, "Can't download file, no extension specified: " + fileLocationUrl);
                break;
        }
        super.onPostExecute(uploadResult);
    }

}
