/*
 * Keeps the local record of one emotion on top of ImageEmotion's dates. It holds server and local
 * paths for the video and image, downloaded and downloading flags stored as 0 or 1, a recognition
 * count and a multicontent link. The two download methods set the matching downloading flag before
 * starting an AsynkTaskDownloadFile, so a second call while that flag is 1 does nothing.
 * removeFiles deletes the local files and then the DbHandler record. getCurrentMulticontent looks
 * up the linked Multicontent through DbHandler. saveRecognition stamps last_seen_at and counts the
 * sighting in memory only.
 */
package com.talrinia.sdk.models;

import android.app.Activity;
import android.os.AsyncTask;

import com.talrinia.sdk.utils.AsynkTaskDownloadFile;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.ELog;
import com.talrinia.sdk.utils.UtilMethods;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class EmotionLocal extends ImageEmotion{
	private int _id;
	private String permalink = "";
	private String vid_path_local = "";
	private String vid_path_server = "";
	private String local_recognition_file_path= "";
	/**
	 * checkIfVideoIsPlayable sets this back to 0 when the local file fails the playability check.
	 */
	private int videoDownloaded = 0;
	private int numRecognitions = 0;
	private int isMulticontent = 0;
	private String multicontentCode = "";
	private String img_path_local = "";
	private String img_path_server = "";
	private int imageDownloaded = 0;
	/**
	 * These are set to 1 when a download starts, which blocks a second start. Nothing in this
	 * class resets them to 0.
	 */
	private int downloadingVideo = 0;
	private int downloadingImg = 0;
	private int isMultivideo = 0, timeLeft = 0;
	private int viewed = 0;
	private String print_order_id = "";
	/**
	 * Only the video download task is kept. Image tasks are not stored, so stopDownload cannot
	 * reach them.
	 */
	AsynkTaskDownloadFile asynkDownload;
	public String tag = "com.cb.emotions";

	public String getPrint_order_id() {
		return print_order_id;
	}

	public void setPrint_order_id(String print_order_id) {
		this.print_order_id = print_order_id;
	}

	public int getViewed() {
		return viewed;
	}

	public void setViewed(int viewed) {
		this.viewed = viewed;
	}

	public int getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}

	public int getIsMultivideo() {
		return isMultivideo;
	}

	public void setIsMultivideo(int isMultivideo) {
		this.isMultivideo = isMultivideo;
	}

	public int getDownloadingImg() {
		return downloadingImg;
	}

	public void setDownloadingImg(int downloadingImg) {
		this.downloadingImg = downloadingImg;
	}
	
	public int getDownloadingVideo() {
		return downloadingVideo;
	}

	public void setDownloadingVideo(int downloadingVideo) {
		this.downloadingVideo = downloadingVideo;
	}

	public int getImageDownloaded() {
		return imageDownloaded;
	}

	public void setImageDownloaded(int imageDownloaded) {
		this.imageDownloaded = imageDownloaded;
	}

	public String getImg_path_local() {
		return img_path_local;
	}

	public void setImg_path_local(String img_path_local) {
		this.img_path_local = img_path_local;
	}

	public String getImg_path_server() {
		return img_path_server;
	}

	public void setImg_path_server(String img_path_server) {
		this.img_path_server = img_path_server;
	}

	public String getMulticontentCode() {
		return multicontentCode;
	}

	public void setMulticontentCode(String multicontentCode) {
		this.multicontentCode = multicontentCode;
	}

	public int getIsMulticontent() {
		return isMulticontent;
	}

	public void setIsMulticontent(int isMulticontent) {
		this.isMulticontent = isMulticontent;
	}

	public int getVideoDownloaded() {
		return videoDownloaded;
	}

	public void setVideoDownloaded(int videoDownloaded) {
		this.videoDownloaded = videoDownloaded;
	}

	public int getNumRecognitions() {
		return numRecognitions;
	}

	public void setNumRecognitions(int numRecognitions) {
		this.numRecognitions = numRecognitions;
	}

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getPermalink() {
		return permalink;
	}
	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}
	public String getVid_path_local() {
		return vid_path_local;
	}
	public void setVid_path_local(String vid_path_local) {
		this.vid_path_local = vid_path_local;
	}
	public String getVid_path_server() {
		return vid_path_server;
	}
	public void setVid_path_server(String vid_path_server) {
		this.vid_path_server = vid_path_server;
	}
	public String getLocal_recognition_file_path() {
		return local_recognition_file_path;
	}
	public void setLocal_recognition_file_path(String local_recognition_file_path) {
		this.local_recognition_file_path = local_recognition_file_path;
	}

	public EmotionLocal(){}
	public EmotionLocal(String permalink){
		this.permalink = permalink;
	}

	public String to_s(){
		return 	  "ID: "+ this._id+" ||Permalink: "+this.permalink+
				"||VidServer: "+this.vid_path_server+"||VidLocal: "+this.vid_path_local+
				"||Created: "+ this.created_at+
				"||videoDownloaded: "+this.videoDownloaded+"||imgDownloaded: "+this.getImageDownloaded()+
				"||imgDownloading: "+this.getDownloadingImg()+"||localpathimg: "+this.getImg_path_local()+
				"||serverImgUrl: "+this.getImg_path_server()+"||isMulticontent: "+this.isMulticontent+
				"||MulticontentCode: "+this.multicontentCode;
	}

	/**
	 * A failed check marks the video as not downloaded in memory. A later saveFileInLocal call can
	 * then download it again, as long as downloadingVideo is 0.
	 */
	public boolean checkIfVideoIsPlayable(Activity activity, File video){
		boolean isPlayable = false;
		if(UtilMethods.checkVideoPlayable(video, activity)){
			isPlayable = true;
		}else{
			this.setVideoDownloaded(0);
		}
		return isPlayable;
	}

	/**
	 * Downloads the server video unless it is downloaded or downloading. The task is kept for
	 * getAsynkTask and stopDownload.
	 */
	public void saveFileInLocal(Activity act){
		// For example, videoDownloaded 0, downloadingVideo 0 and a non-empty server path start a
		// download. Any other combination returns without doing anything.
		if(this.getVideoDownloaded() == 0 && this.getDownloadingVideo() == 0 && this.getVid_path_server() != null && !this.getVid_path_server().isEmpty()){
			this.setDownloadingVideo(1);
			asynkDownload = new AsynkTaskDownloadFile(act, this, 2);
			// Not on the serial executor: a task that waits for this download may hold it.
			asynkDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void saveImageInLocal(Activity act){
		// Uses the same guard as the video download, but with the image flags and path. The task
		// runs on AsyncTask's default executor.
		if(this.getImageDownloaded() == 0 && this.getDownloadingImg() == 0 && this.getImg_path_server() != null && !this.getImg_path_server().isEmpty()){
			this.setDownloadingImg(1);
			new AsynkTaskDownloadFile(act, this, 1).execute();
		}
	}

	/**
	 * Starts only the video download. The image needs a separate saveImageInLocal call.
	 */
	public void downloadFiles(Activity act){
		saveFileInLocal(act);
	}

	public AsynkTaskDownloadFile getAsynkTask(){
		return asynkDownload;
	}

	public void stopDownload(){
		try {
			// The isCancelled check makes repeat calls do nothing. The task's own cancel() runs
			// first, then AsyncTask.cancel(true), which may also interrupt the running thread.
			if(asynkDownload != null && !asynkDownload.isCancelled()){
				asynkDownload.cancel();
				asynkDownload.cancel(true);
			}
		} catch (Exception e) {
			ELog.d(tag,"Exception when aborting download.");
		}
	};

	public boolean removeFiles(Activity activity) {
		// Returns true once deleteEmotionLocal returns without throwing. The results of the
		// File.delete calls are not checked.
		boolean deleted = false;
		try {
			//If img is in local
			if(this.getImg_path_local() != null){
				File image = new File(this.getImg_path_local());
				if(image.exists()){ image.delete(); }
			}

			//If vid is in local
			if(this.getVid_path_local() != null){
				File video = new File(this.getVid_path_local());
				if(video.exists()){ video.delete(); }
			}

			DbHandler db = new DbHandler(activity);
			db.deleteEmotionLocal(this);
			deleted = true;
		} catch (Exception e) {
			ELog.d(tag, "Exception deleting files from folder. Method - removeFiles(EmotionLocal)");
		}
		return deleted;
	}

	/**
	 * Appends a random number from 0 to 999 plus ".mp4" to the path without its extension, so
	 * "/dir/v.mp4" might become "/dir/v427.mp4". vid_path_local keeps the old name.
	 */
	public void renameOldVideo(){
		if(this.getVid_path_local() != null){
			File video = new File(this.getVid_path_local());
			if(video.exists()){
				String ext = this.getVid_path_local().substring(this.getVid_path_local().lastIndexOf('.'));
				ELog.d(tag,"Extension of renamed file is: "+ext);
				File toRename = new File(this.getVid_path_local().substring(0,this.getVid_path_local().lastIndexOf("."))+String.valueOf(new Random().nextInt(1000))+".mp4");
				video.renameTo(toRename);
			}
		};
	}

	public void saveRecognition(){
		//Save date of recognition.
		SimpleDateFormat regularFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		// Formats in the default time zone with fixed-width fields. Plain string order then
		// matches time order for ImageEmotion.getByLastSeen.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date_now = new Date();
		String dateAsString = dateFormatter.format(date_now);

		ELog.d(tag, "Date saved is: " + date_now);

		this.setLast_seen_at(dateAsString);
		// Changes stay on this object. Nothing is written to DbHandler here.
		this.setNumRecognitions(this.getNumRecognitions() + 1);
		this.setViewed(1);
	}

	public Multicontent getCurrentMulticontent(Activity activity){
		Multicontent multicontent_local = null;
		// Returns null unless isMulticontent is 1 and the code is non-empty. Otherwise it returns
		// whatever findMulticontent gives for this code and permalink.
		if(this.getIsMulticontent() == 1 && this.getMulticontentCode() != null && !this.getMulticontentCode().equals("")){
			DbHandler db = new DbHandler(activity);
			multicontent_local = db.findMulticontent(this.getMulticontentCode(),permalink);
		}
		return multicontent_local;		
	}
}
