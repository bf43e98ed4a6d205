/*
 * Downloads one file to the app folder on external storage in a background task and records the
 * result in the database. Action 1 fetches an emotion's image, action 2 its video, and action 3 a
 * multicontent image. The constructor picks the URL and takes the extension from the text after
 * its last dot. doInBackground copies the stream in 4 KB chunks and returns 0 on success, 2 on
 * error or when stopped, and 100 for an unusable extension. onPostExecute stores the local path
 * and download flags, or clears the in-progress flags. cancel() and onCancelled stop the download
 * or reset the flags.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class AsynkTaskDownloadFile extends AsyncTask<Integer, Integer, Integer> 
{
	DbHandler dbHandler;
	public static final String FOLDER_APP_DESTINATION = "emotionsAPP";
	/**
	 * Resolved once when the class loads, from the primary external storage directory.
	 */
	public static final String pathToDir = Environment.getExternalStorageDirectory() + "/" + FOLDER_APP_DESTINATION + "/";
    Activity activity;
    EmotionLocal emotionLocal;
    String result = "";
    String fileLocationUrl;
    String localPath = "";
    /**
     * Volatile because cancel() sets it on the calling thread while the download loop in
     * doInBackground reads it.
     */
    volatile boolean finished = false;
    int action = 0; // 1 = img download action // 2 = vid download action // 3 = multicontent action
    String extension = "";
    String tag = "com.cb.emotions";
    private final int TIMEOUT_CONNECTION = 5000;//5sec
    private final int TIMEOUT_SOCKET = 30000;//30sec
    String randomFilename = UUID.randomUUID().toString().substring(0, 18); 
    Multicontent multi;
    
	public AsynkTaskDownloadFile(Activity activity, int action, Multicontent multi){
    	this.activity = activity;
    	this.action = action;
    	this.multi = multi;
    	
    	// Only action 3 sets a URL in this constructor; split below needs fileLocationUrl to be
    	// non-null.
    	if (action == 3){
    		fileLocationUrl = multi.getImageServerUrl();
    	}

		// Takes the text after the last dot, e.g. "photo.jpg" gives "jpg". A string with no dot
		// becomes the extension whole, so a stored "null" gives "null".
		String filenameArray[] = fileLocationUrl.split("\\.");
		extension = filenameArray[filenameArray.length-1];
		ELog.d("com.cb.emotions", "File extension is: " + extension);
    	
        dbHandler = new DbHandler(activity);
    }
    
    public AsynkTaskDownloadFile(Activity activity, EmotionLocal emLocal, int action){
    	this.activity = activity;
    	this.action = action;
    	
        // Only actions 1 and 2 set a URL here; any other value leaves it null for the split below.
        switch (this.action){
	        case 1:
	    		fileLocationUrl = emLocal.getImg_path_server();        	
	    		break;
	    	case 2:
	    		fileLocationUrl = emLocal.getVid_path_server();
	    		break;
        }
		String filenameArray[] = fileLocationUrl.split("\\.");
		extension = filenameArray[filenameArray.length-1];
		ELog.d("com.cb.emotions", "File extension is: " + extension);
    	
    	this.emotionLocal = emLocal;
        dbHandler = new DbHandler(activity);
    }

   @Override
   protected void onPostExecute(Integer uploadResult) {
	   switch (action){
	    	case 3:
	    		// doInBackground returns 0 on success, 2 on any exception or a stop through cancel(),
	    		// and 100 when there is no usable extension.
	    		if (uploadResult == 0){//Download success
	    			multi.setImageLocalUrl(localPath);
	    			dbHandler.updateMulticontent(multi);
	    			ELog.d(tag, "Database updated successfully. Multicontent updated.");
	    		}else{
	    			ELog.d(tag, "Error downloading multicontent image file.");
	    		}
	    		// Remove itself from local download-queue
	    		SharedPreferences sp = EmotionsARCamera.getSharedPreferences(activity);
	    		String newStringDownloads = sp.getString("downloading", "");
	    		if (newStringDownloads.contains(multi.getVidPermalink())){
	    			newStringDownloads = newStringDownloads.replace(multi.getVidPermalink(), "");
	    		}
	    		// commit() writes synchronously, here on the UI thread.
	    		sp.edit().putString("downloading", newStringDownloads).commit();//Remove this multicontent permalink from local queue
	    		break;
	    	case 1:
	    	case 2:
	    		if (uploadResult == 0){//Download success
		    		// Any extension containing "mp", such as "mp4" or "mp3", is handled as video;
		    		// everything else as an image.
		    		if (extension.contains("mp")){ //Video
		    			this.emotionLocal.setVid_path_local(localPath);
		    			this.emotionLocal.setDownloadingVideo(0);
		    			this.emotionLocal.setVideoDownloaded(1);//File downloaded successfully
		    			dbHandler.updateEmotion(emotionLocal);
		    			ELog.d(tag, "Video has been downloaded.");


		    			//Update Multicontent if any
		    			if (emotionLocal.getIsMulticontent() == 1){
		    				Multicontent multi = emotionLocal.getCurrentMulticontent(activity);
		                	if (multi != null){
		                		multi.setVid_path_local(localPath);
		                		dbHandler.updateMulticontent(multi);
		                	}
		    			}
		    			
		    		}else{// Image
		    			this.emotionLocal.setImg_path_local(localPath);
		    			this.emotionLocal.setImageDownloaded(1);
		    			this.emotionLocal.setDownloadingImg(0);
		    			dbHandler.updateEmotion(emotionLocal);
		    		}
		    		finished = true;
		    		ELog.d("com.cb.emotions", "File was saved in this path: " + localPath);
		    	}else{//Download failed
		    		// Only the in-progress flag is cleared; the downloaded flag and local path
		    		// keep their earlier values.
		    		if (extension.contains("mp")) this.emotionLocal.setDownloadingVideo(0);//Download failed
		    		else this.emotionLocal.setDownloadingImg(0);
		    		
		    		dbHandler.updateEmotion(emotionLocal);
		    		if (result != null) ELog.d(tag, result);
		    		ELog.d(tag, "Something went wrong downloading file to local folder");
		    	}
	    		
	    		break;
	    }
       super.onPostExecute(uploadResult);
   }    
    
	@Override
	protected Integer doInBackground(Integer... params) {
		// Returns 100 when the extension is null, empty or the literal "null", without opening a
		// connection.
		if (extension != null && !extension.isEmpty() && !extension.equals("null") && extension!=null){		    
		    try {
		        URL url = new URL(fileLocationUrl);
		
		        long startTime = System.currentTimeMillis();
		        Log.i(tag, "Download beginning: " + fileLocationUrl);
		
		        URLConnection ucon = url.openConnection();
		        // Reads may stall for up to 30 s and connecting may take up to 5 s before an
		        // exception ends the task with 2.
		        ucon.setReadTimeout(TIMEOUT_SOCKET);
		        ucon.setConnectTimeout(TIMEOUT_CONNECTION);
		
		        //Save file into local folder emotionsAPP folder (create it, if not)
	            File emotionsDir = new File(pathToDir);
				// mkdir creates only the last directory, so the parent storage directory must
				// already exist.
				if (!emotionsDir.exists())emotionsDir.mkdir();			
				if (this.action == 3){//Multicontent Download
					// Multicontent files get 26 random UUID characters plus the video permalink,
					// so repeated downloads produce new names. Emotion files are named by
					// permalink, so the delete below clears an earlier copy first.
					localPath = emotionsDir + "/" + UUID.randomUUID().toString().substring(10) + multi.getVidPermalink() +"." + extension;
				}else{
					localPath = emotionsDir + "/" + emotionLocal.getPermalink() + "."+extension;
				}
				
				ELog.d("com.cb.emotions", "File location in local folder is: " + localPath);
            	File file = new File(localPath);
            	if (file.exists()){
            		if (file.delete()) Log.d(tag, "File: " + localPath + " deleted");				
				}
		
		        InputStream is = ucon.getInputStream();
		        InputStream inStream = new BufferedInputStream(is, 1024 * 4);
		        
		        OutputStream outStream = new FileOutputStream(localPath);
		
		        byte[] buff = new byte[1024 * 4];
		        int len;
		
		        Log.i(tag, "Buffers ready");
		
		        // Stops early when the download is aborted through cancel()
		        while ((len = inStream.read(buff)) != -1 )
		        {
		            outStream.write(buff, 0, len);
					// The chunk already read is written before stopping. A download stopped this
					// way returns 2 below, so the partial file is not recorded.
					if (finished) break;
		        }
		        outStream.flush();
		        outStream.close();
		        inStream.close();
		        // finished can only be true here if cancel() ran during the loop, so a stopped
		        // download counts as failed.
		        if (finished) return 2;
				
		        Log.i(tag, "Download completed in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
		        return 0;
		
		    } catch (Exception e) {
		        // Kept so that onPostExecute can log the message for actions 1 and 2.
		        result = e.getMessage();
		    	return 2;
		    }
		}else{
			return 100;
		}
	}
	
    /**
     * True after a successful emotion download, after cancel() for actions 1 and 2, or after
     * onCancelled.
     */
    public boolean hasFinished(){
    	return finished;
    }
    
    /**
     * A separate no-argument method, not AsyncTask.cancel(boolean); it only raises the flag that
     * breaks the loop. For action 3 it does nothing, and onPostExecute still runs.
     */
    public void cancel(){
        if (action != 3){
        	this.finished = true;
        	ELog.d(tag, "Task download file aborted");
        }
    }
    
    @Override
    protected void onCancelled() {
    	ELog.d(tag, "Asynktask download file onCancelled() called");
        if (action == 1 || action == 2){
        	if (action == 2) emotionLocal.setDownloadingVideo(0);
        	else emotionLocal.setDownloadingImg(0);
            dbHandler.updateEmotion(emotionLocal);
        	finished = true;
        }
        super.onCancelled();
    }

}
