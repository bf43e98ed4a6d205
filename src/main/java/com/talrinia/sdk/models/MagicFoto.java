/*
 * Parses an item from JSON and turns its created and expiration timestamps from yyyyMMddHHmmss
 * into dd/MM/yyyy HH:mm text. It also works out the whole days between them. getLeftDays parses
 * both stored strings with the dd/MM/yyyy HH:mm pattern, so a count is computed only for values
 * that went through formatDate or were set in that pattern. Any other value leaves the result at
 * "0".
 */
package com.talrinia.sdk.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MagicFoto {
	/**
	 * Equals 86,400,000, which fits in an int, so the int multiplication does not overflow.
	 */
	final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	private String mEmotionId;
	private String mName;
	private String mImageUrl;
	private String mVideoUrl;
	private String mImageGroupId;
	private String mCreateAt;
	private String mExpirationDate;

	public MagicFoto(){}

	public MagicFoto(JSONObject jsonObject) {
		// Any exception ends parsing at that field. The remaining fields stay null.
		try {
			this.mEmotionId = jsonObject.isNull("eMotionId") ? "" : jsonObject.getString("eMotionId");
			this.mName = jsonObject.isNull("name") ? "" : jsonObject.getString("name");
			this.mImageUrl = jsonObject.isNull("image") ? "" : jsonObject.getString("image");
			this.mVideoUrl = jsonObject.isNull("video") ? "" : jsonObject.getString("video");
			this.mImageGroupId = jsonObject.isNull("imageGroupId") ? "" : jsonObject.getString("imageGroupId");
			this.mCreateAt = jsonObject.isNull("createdAt") ? "" : formatDate(jsonObject.getString("createdAt"));
			this.mExpirationDate = jsonObject.isNull("expirationDate") ? "" : formatDate(jsonObject.getString("expirationDate"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Parse date.
	private String formatDate(String unparsedDate){
		try {
			// The 14 digits are read as year, month, day, hour, minute and second, and the output
			// drops the seconds. On a ParseException the input text is returned unchanged.
			Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(unparsedDate);
			unparsedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return unparsedDate;
	}

	// Days between creation and expiration.
	public String getLeftDays() {
		String days = "0";

		try{
			Date start = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(this.getmCreateAt());
			Date end = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(this.getmExpirationDate());

			// For example, timestamps 36 hours apart differ by 129,600,000 ms, and integer
			// division truncates that to 1 day. An expiration before the creation gives a negative
			// count.
			long diff = end.getTime() - start.getTime();

			int leftDays =  (int)(diff /  DAY_IN_MILLIS);
			days = "" + leftDays;
		}catch (ParseException e){
			e.printStackTrace();
		}

		return days;
	}

	public String getmEmotionId() {
		return mEmotionId;
	}

	public void setmEmotionId(String mEmotionId) {
		this.mEmotionId = mEmotionId;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmImageUrl() {
		return mImageUrl;
	}

	public void setmImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	public String getmVideoUrl() {
		return mVideoUrl;
	}

	public void setmVideoUrl(String mVideoUrl) {
		this.mVideoUrl = mVideoUrl;
	}

	public String getmImageGroupId() {
		return mImageGroupId;
	}

	public void setmImageGroupId(String mImageGroupId) {
		this.mImageGroupId = mImageGroupId;
	}

	public String getmCreateAt() {
		return mCreateAt;
	}

	public void setmCreateAt(String mCreateAt) {
		this.mCreateAt = mCreateAt;
	}

	public String getmExpirationDate() {
		return mExpirationDate;
	}

	public void setmExpirationDate(String mExpirationDate) {
		this.mExpirationDate = mExpirationDate;
	}
}
