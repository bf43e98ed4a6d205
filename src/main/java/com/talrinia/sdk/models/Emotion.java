/*
 * Holds one content item built from a JSON object. Each known key is copied into a field, and a
 * null or absent key becomes "", false or 0. Callers add state later: a Context with its own
 * SessionManagement, a video position and a single state listener. Equality and hashing use only
 * the emotion id, so two objects with the same id count as one entry in hash-based collections.
 */
package com.talrinia.sdk.models;

import android.content.Context;

import com.daltenix.DalteNixContent;
import com.talrinia.sdk.utils.SessionManagement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Emotion {

	public interface Listener {
        void onStateChange(boolean success);
    }

	private String mEmotionId;
	private String mName;
	private String mImageUrl;
	private String mVideoUrl;
	private String mImageGroupId;
	private String mCreateAt;
	private String mExpirationDate;
	private boolean rotate, multicontent;
	private String video_wrap_mode;
	/**
	 * The constructor overwrites this with the "local_save" text, or with "" when that key is null
	 * or missing. "1" remains only if parsing throws before that key is reached.
	 */
	private String saveLocal = "1";
	private Context context;
    private int multivideo;
	
	public int getMultivideo() {
		return multivideo;
	}

	public void setMultivideo(int multivideo) {
		this.multivideo = multivideo;
	}

	private SessionManagement session = null;
	/**
	 * Stays -1 until setVideoPosition is called.
	 */
	private int videoPosition = -1;
	
	public void setMulticontent(boolean multicontent) {
		this.multicontent = multicontent;
	}
	
	public int getVideoPosition() {
		return videoPosition;
	}
	
	public void setVideoPosition(int videoPosition) {
		this.videoPosition = videoPosition;
	}

	/**
	 * Only one listener is kept. registerListener replaces any earlier one.
	 */
	private Listener mListener = null;

    public void registerListener(Listener i) {
        mListener = i;
    }
	
	/**
	 * Returns the stored text as it is, such as "1" or "", not a boolean.
	 */
	public String isSaveLocal() {
		return saveLocal;
	}

	public void setSaveLocal(String saveLocal) {
		this.saveLocal = saveLocal;
	}

	public String getWrapMode() {
		return video_wrap_mode;
	}

	/**
	 * Each call builds a new SessionManagement for the given context.
	 */
	public void setContext(Context c){
		context = c;
		session = new SessionManagement(context);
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

	public boolean isRotate() {
		return rotate;
	}

	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	public ArrayList<DalteNixContent> dalteNix_json_contents;
	

	public Emotion(JSONObject jsonObject) {
		// All fields share one try block. A JSONException, for example a "rotation" value that is
		// not a boolean, stops parsing at that field. Later fields then keep their initial values:
		// null strings, false, 0, and saveLocal "1".
		try {
			this.mEmotionId = jsonObject.isNull("eMotionId") ? "" : jsonObject.getString("eMotionId");
			this.mName = jsonObject.isNull("name") ? "" : jsonObject.getString("name");
			this.mImageUrl = jsonObject.isNull("image") ? "" : jsonObject.getString("image");
			this.mVideoUrl = jsonObject.isNull("video") ? "" : jsonObject.getString("video");
			this.mImageGroupId = jsonObject.isNull("imageGroupId") ? "" : jsonObject.getString("imageGroupId");
			this.mCreateAt = jsonObject.isNull("createdAt") ? "" : jsonObject.getString("createdAt");
			this.mExpirationDate = jsonObject.isNull("expirationDate") ? "" : jsonObject.getString("expirationDate");
			this.rotate = jsonObject.isNull("rotation") ? false : jsonObject.getBoolean("rotation");
			// True only when the value's text is exactly "1". Any other text gives false.
			this.multicontent = jsonObject.isNull("multicontent") ? false : jsonObject.getString("multicontent").equals("1");
			this.video_wrap_mode = jsonObject.isNull("video_wrap_mode") ? "" : jsonObject.getString("video_wrap_mode");
			this.saveLocal = jsonObject.isNull("local_save") ? "" : jsonObject.getString("local_save");
            // A non-numeric value throws NumberFormatException. The catch above handles only
            // JSONException, so this exception leaves the constructor.
            this.multivideo = jsonObject.isNull("multivideo") ? 0 : Integer.parseInt(jsonObject.getString("multivideo"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Any failure here, such as a missing "item" or "content" key, is caught and printed, so
		// the fields set above are kept.
		try {
			if (!jsonObject.isNull("product_data")) {

				JSONObject json_content = jsonObject.getJSONObject("item").getJSONObject("content");
				JSONArray array_content = json_content.getJSONArray("contents");
				for (int i = 0; i < array_content.length(); i++) {
					array_content.getJSONObject(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Emotion) {
			Emotion emotion = (Emotion) obj;
			// Compares only the ids. Another Emotion with the same id is equal whatever its other
			// fields hold.
			return (getmEmotionId().equals(emotion.getmEmotionId()));
		} else
			return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, so equal objects get equal hash codes.
		return getmEmotionId().hashCode();
	}
	
	public boolean isMulticontent() {
		return multicontent;
	}



}
