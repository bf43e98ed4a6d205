/*
 * Holds one multicontent record on top of the inherited ImageEmotion fields: permalinks, local and
 * server paths for the video and image, a code, and viewed and visibility state. Several fields
 * have two accessor pairs, a snake_case one and a camelCase one, and both pairs read and write the
 * same field. downloadImage starts an asynchronous image download whose completion writes the
 * local image path back into this object and the database. saveRecognition stamps the inherited
 * last-seen time and marks the record as viewed.
 */
package com.talrinia.sdk.models;

import android.app.Activity;

import com.talrinia.sdk.utils.AsynkTaskDownloadFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Multicontent extends ImageEmotion{
	private int _id;
	private String permalink = "";
	private String vid_path_local = "";
	private String vid_path_server = "";
	/**
	 * An int flag; downloaded state is kept as 0 or 1 rather than a boolean.
	 */
	private int videoDownloaded = 0;
	private String code = "";
	private String configuration_code = "";
	private String image_server_url = "";
	private String image_local_url = "";
	private String vid_permalink = "";
	/**
	 * saveRecognition sets this to 1.
	 */
	private int viewed = 0;
	private String print_order_id = "";
	/**
	 * Combined with the inherited visibility in isVisible, so both must be true for the record to
	 * count as visible.
	 */
	private boolean visible = true;
	private int timeLeft = 0;
	

	public Multicontent(){
		
	}
	
	public Multicontent(String permalink, String code) {
		this.permalink = permalink;
		this.code = code;
	}
	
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

	@Override
	public boolean isVisible() {
		// Hidden through either setVisible or the inherited setIsVisible.
		return visible && super.isVisible();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * getVid_permalink/getVidPermalink, getImage_local_url/getImageLocalUrl and the other
	 * duplicated pairs share one field, so a set through either name is seen by both getters.
	 */
	public String getVid_permalink() {
		return vid_permalink;
	}

	public void setVid_permalink(String vid_permalink) {
		this.vid_permalink = vid_permalink;
	}

	public int getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}

	public String getImage_local_url() {
		return image_local_url;
	}

	public void setImage_local_url(String image_local_url) {
		this.image_local_url = image_local_url;
	}

	public String getImage_server_url() {
		return image_server_url;
	}

	public void setImage_server_url(String image_server_url) {
		this.image_server_url = image_server_url;
	}

	public String getConfiguration_code() {
		return configuration_code;
	}

	public void setConfiguration_code(String configuration_code) {
		this.configuration_code = configuration_code;
	}

	public String getVidPermalink() {
		return vid_permalink;
	}

	public void setVidPermalink(String perma) {
		this.vid_permalink = perma;
	}

	public String getImageLocalUrl() {
		return image_local_url;
	}

	public void setImageLocalUrl(String path) {
		this.image_local_url = path;
	}


	public String getImageServerUrl() {
		return image_server_url;
	}

	public void setImageServerUrl(String server_url) {
		this.image_server_url = server_url;
	}

	public String getConfigurationCode() {
		return configuration_code;
	}

	public void setConfigurationCode(String code) {
		this.configuration_code = code;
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
	public int getVideoDownloaded() {
		return videoDownloaded;
	}
	public void setVideoDownloaded(int videoDownloaded) {
		this.videoDownloaded = videoDownloaded;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	/**
	 * created_at is inherited. The image and video permalink values come through the camelCase
	 * getters, which return the same fields as their snake_case twins.
	 */
	public String to_s(){
		return "ID: " + this._id + 
				" ||Permalink: " + this.permalink + 
				"||VidServer: " + this.vid_path_server + 		
				"||Created: " + this.created_at + 
				"||videoDownloaded: " + this.videoDownloaded + 
				"||Code: " + this.code + 
				" || Picpath: " + this.getImageServerUrl() + 
				" || MultiPerma: " + this.getVidPermalink() 
				;
	}

	/**
	 * Does nothing when there is no server image URL. Action 3 makes the task take its URL from
	 * getImageServerUrl, and the file extension from the text after the last dot, e.g. "pic.jpg"
	 * gives "jpg". On success the task sets the local image URL and updates the database row.
	 */
	public void downloadImage(Activity activity) {
		if (image_server_url != null && !image_server_url.isEmpty()) {
			new AsynkTaskDownloadFile(activity, 3, this).execute();
		}
	}
	
	public void saveRecognition() {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateNow = new Date();
        // Formats the current time as yyyy-MM-dd HH:mm:ss in the device's default time zone. The
        // formatter built on the line before is replaced and never used.
        String strDate = sdfDate.format(dateNow);
        this.setLast_seen_at(strDate);
        this.setViewed(1);
	}

}
