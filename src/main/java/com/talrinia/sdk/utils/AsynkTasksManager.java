/*
 * Runs one request to the app's server on a background thread and then updates local storage and
 * the screen with the result; the integer given to the constructor picks which request. A caller
 * creates an instance, calls the setters that request needs (email, password, dialog, file path,
 * permalink, codes) and then executes it. onPreExecute shows a spinner. doInBackground builds a
 * multipart POST with the email, security token and photo collection plus parts for the chosen
 * task, sends it to urlServer plus an endpoint path, and turns the JSON "error" field into the
 * returned integer. onPostExecute does the task's follow-up work only when that integer is 0.
 * Instance fields carry values from the background phase to the UI phase, and SharedPreferences
 * carry state between separate instances, some of which start further tasks themselves.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles all kinds of communicatinon with the server. The task that will be
 * executed is determined by the int passed to the constructor.
 * 
 * setParams() setDialog() setListView() setEmail()
 */
public class AsynkTasksManager extends AsyncTask<Integer, Integer, Integer> {
	
	// Activity that created this asyntask
	Activity activity;
	
	// ProgressDialog that shows that app is working on something
	ProgressDialog barProgressDialog;
	/**
	 * Dialog owned by the caller; dismissDialog and a successful login close it.
	 */
	Dialog dialog;
	/**
	 * When set, replaces the please_wait text in every progress update except value 35.
	 */
	String textDialog;
	
	// Temp vars
	String email;
	String password;
	String newPassword;
	String permalink;
	String target_code;
	/**
	 * Log tag used by most log calls in this class.
	 */
	String tag = "com.cb.emotions";
	/**
	 * Sent as the securityToken part on every request; it stays empty unless the constructor
	 * copies it from the camera activity or setSecurityToken is called.
	 */
	String securityToken = "";
	/**
	 * Read from the "point_collection" preference in the constructor and sent on every request as
	 * photo_collection.
	 */
	String photoCollection = "";

	// This is the passed int that selects the task to execute
	int taskToDo = 0;

	// URL server
	String urlServer = "http://192.168.2.102:3000/";

	// Server response
	String serverResponse;
	/**
	 * Endpoint path appended to urlServer; a task code with no case in doInBackground leaves it
	 * empty, so the POST goes to urlServer itself.
	 */
	String urlPost = "";

	// Boolean that verifies if the image is too big
	boolean fileSizeCorrect = true;

	// Extension of the file to upload
	String extension = "";

	// To know if we are creating a new client
	boolean registeringUser = false;

	// Json array with allowed image formats
	JSONArray allowed_formats;

	// We get this from the server after uploading an image. Is the actual url
	// of the uploaded image.
	String received_url = "";
	/**
	 * Set by tasks 11 and 16 from the response "permalink" and saved as currentCreationPerma in
	 * onPostExecute.
	 */
	String received_permalink = "";
	
	// TO know if we should show the admin menu after getting the response from
	// uploading an image
	boolean showAdminMenu = true;

	// To know where should we send the user after we finish uploading an image
	int intentRequest = 0;
	/**
	 * When true, a successful task 4 starts task 10 and then clears the creation permalink and
	 * imageUploaded flag.
	 */
	boolean finalizeImage = false;
	/**
	 * Target of showInListView; when it is null, tasks 20 and 27 still run but show nothing.
	 */
	ListView listView;
	// Printers (task 20) or print orders (task 27) received, shown in listView
	JSONArray listItems;
	public int maxVideoSize = 10;
	public int maxImageSize = 2;
	/**
	 * Holds different values per task: the code to check (14), the new code (17), the config_code
	 * sent by 13, the permalink to delete (26), and for 15 and 18 the value read from
	 * current_video_code.
	 */
	String videoCode = "";
	/**
	 * Video path from the task 14 response; an empty value leaves the stored video path unchanged.
	 */
	String media_path = "";
	/**
	 * For task 15 read from current_config_code; for tasks 11 and 16 taken from the response and
	 * then saved to that same preference.
	 */
	String config_code = "";
	/**
	 * Video permalink from the responses of tasks 11, 16 and 14, used to link an emotion to its
	 * coded content.
	 */
	String content_permalink = "";
	/**
	 * When non-empty, tasks 4, 15, 18, 11 and 16 send this URL instead of reading and uploading a
	 * local file, so no size check applies.
	 */
	String S3url = "";
	String S3urlthumb = "";
	/**
	 * Created in the constructor; some onPostExecute branches replace it with a new handler before
	 * using it.
	 */
	DbHandler dbHandler = null;
	EmotionLocal emotion;
	/**
	 * Order id from the task 23 response, also saved as current_order_id, which task 24 sends as
	 * print_order_id.
	 */
	String received_order_id;

	// Payment information
	float payment_amount = 0;
	String payment_location = "";
	int payment_done = 0;
	int print_file_num = 0;

	// Changing video of secured content
	private boolean isChangingVideo;
	
	// Shared preferences
	SharedPreferences sp;
	
	// File to upload!
	String fileUrl;

	// For changing behavior when loggin in
	private boolean gotoListEmotions = true;
	/**
	 * Read in onPreExecute, so it must be set before execute(); when false the spinner is built
	 * but not shown, and progress updates then do nothing because isShowing() is false.
	 */
	private boolean showProgressDialog = true;
	
	// User Emotions view
	private int view_id = 0;
	/**
	 * A successful task 17 writes the new video code into this view when one is set.
	 */
	TextView textViewCode = null;

	/**
	 * The constructor reads defaults from preferences, so the activity must be able to supply them
	 * before any setter runs.
	 */
	public AsynkTasksManager(Activity activity, int taskToDo) {
		// Logs the task code at creation for tracing.
		ELog.d("AsyncTasksManager", "taskToDo: " + taskToDo);
		this.activity = activity;
		this.taskToDo = taskToDo;
		sp = UtilMethods.getSharedPreferences(activity);
		email = "";
		// Default permalink is the emotion currently being created; setParams reads it again and
		// setPermalink overrides it.
		permalink = sp.getString("currentCreationPerma", "");
		photoCollection = sp.getString("point_collection", "");
		// getLocalClassName gives the class name relative to the app package; only the camera
		// activity supplies a security token and a server URL, and other activities keep the
		// default urlServer unless setServerURL is called.
		if(activity.getLocalClassName().contains("EmotionsARCamera")){
			securityToken = ((EmotionsARCamera)activity).getCurrentSecurityToken();
			urlServer = ((EmotionsARCamera)activity).server_url;
		}
		// Handler used by the onPostExecute branches and by addEmotionsToLocal.
		dbHandler = new DbHandler(activity);
	}

	/**
	 * Message for progress updates; see textDialog.
	 */
	public void setTextDialog(String text) {
		this.textDialog = text;
	}

	/**
	 * This method sets the params necessary for most of the asyntask tasks.
	 * 
	 * @param email
	 *            email of the user
	 * @param dialog
	 *            Dialog to dismiss when the task is done.
	 * @param sp
	 *            SharedPreferences
	 */
	public void setParams(String email, String password, Dialog dialog,
			SharedPreferences sp) {

		// Called by login, by chained tasks and by screens that pass a dialog.
		this.email = email;
		this.password = password;
		this.dialog = dialog;
		// Replaces the preferences from the constructor; the permalink below is re-read from them.
		this.sp = sp;
		// Because this re-reads currentCreationPerma, a setPermalink call made before setParams is
		// lost; call setPermalink afterwards.
		this.permalink = sp.getString("currentCreationPerma", "");
	}

	/**
	 * Sets the password. Necessary for changing password.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		// Sent as old_password for task -1 and as password for task 1.
		this.password = password;
	}

	/**
	 * Sets the new password. Necessary for changing password.
	 * 
	 * @param password
	 */
	public void setNewPassword(String password) {
		// Sent as new_password for task -1.
		this.newPassword = password;
	}

	/**
	 * Sets the dialog to dismiss once the task is done.
	 * 
	 * @param dialog
	 */
	public void setDialog(Dialog dialog) {
		// Dialog that dismissDialog closes after tasks 14, 15, 16, 17, 18, 19, 20 and 21 succeed.
		this.dialog = dialog;
	}

	/**
	 * Sets the email of the user.
	 * 
	 * @param email
	 */
	public void setEmail(String email) {
		// Sent as the "email" part on every request.
		this.email = email;
	}

	/**
	 * Sets the video code.
	 * 
	 * @param videoCode
	 */
	public void setVideoCode(String videoCode) {
		// See the videoCode field for what each task does with it.
		this.videoCode = videoCode;
	}

	/**
	 * Sets the bolean to show the admin buttons after getting the photo
	 * response.
	 * 
	 * @param showAdminMenu
	 */
	public void setShowAdminMenu(boolean showAdminMenu) {
		// Only task 2 reads it: when false, a successful blank creation continues with the
		// image-upload handling.
		this.showAdminMenu = showAdminMenu;
	}

	/**
	 * Sets the request that decides where the user goes after uploading an
	 * image.
	 * 
	 * @param request
	 */
	public void setIntentRequest(int request) {
		// A non-zero value makes a successful task 2 or 3 open the choose-action dialog.
		this.intentRequest = request;
	}

	/**
	 * Lets the asyntask know we are registering a new user, not logging in.
	 * 
	 * @param status
	 */
	public void setRegisterUser(boolean status) {
		// When true, task 1 posts to registerNewUser instead of checkUserPassword with the same
		// parts.
		this.registeringUser = status;
	}

	/**
	 * Used to set the permalink of rotate videos, for example.
	 * 
	 * @param permalink
	 */
	public void setPermalink(String permalink) {
		// Call after setParams, which would otherwise overwrite this value.
		this.permalink = permalink;
	}

	/**
	 * Used to set the url of the s3 bucket to link.
	 * 
	 * @param url
	 */
	public void setS3url(String url) {
		// A non-empty value switches uploads to the S3 link path.
		S3url = url;
	}

	/**
	 * Used to set the thumbnail url of the s3 bucket to link.
	 * 
	 * @param urlthumb
	 */
	public void setS3urlthumb(String urlthumb) {
		// Sent only by tasks 11 and 16, and only together with a non-empty S3url.
		S3urlthumb = urlthumb;
	}

	/**
	 * Sets the file url to upload this only happens with images and videos.
	 * 
	 * @param fileUrl
	 */
	public void setFileUrl(String fileUrl) {
		// Must be called after construction, since the fallback extension depends on taskToDo.
		this.fileUrl = fileUrl;
		// The extension keeps its dot, e.g. "/sdcard/pic.jpg" gives ".jpg", which is appended to
		// the uploaded part's file name.
		int concatIndex = fileUrl.lastIndexOf(".");
		if (concatIndex != -1) {
			extension = fileUrl.substring(concatIndex);
		} else {
			
			// With no dot in the path, a task 4 video upload still gets ".mp4" and every other
			// task gets no extension.
			if(taskToDo == 4){
				extension = ".mp4";
			}
			else{
				extension = "";
			}
		}
	}

	/**
	 * Sets whether the image is finalized after uploading the video.
	 * 
	 * @param finalizeImage
	 */
	public void setFinalizeImage(boolean finalizeImage) {
		// Only a successful task 4 reads it.
		this.finalizeImage = finalizeImage;
	}

	@Override
	protected void onPreExecute() {
		// Every task starts with an empty message; text appears with the first progress update.
		String textProgress = "";

		switch (taskToDo) {

		case 1:
			textProgress = "";
			break;
		}

		// Built even when it will not be shown, so later isShowing() checks have something to
		// query.
		barProgressDialog = new ProgressDialog(activity);
		barProgressDialog.setMessage(textProgress);
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so it stays up until onPostExecute dismisses it.
		barProgressDialog.setCancelable(false);
		
		if(showProgressDialog){
			barProgressDialog.show();
		}

		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Ignored when the spinner is hidden or was never shown.
		if (barProgressDialog != null && barProgressDialog.isShowing()) {
			// Value 35 always shows please_wait and ignores textDialog; any other value uses
			// textDialog when it is set.
			if (values[0] == 35) {
				barProgressDialog.setMessage(activity.getResources().getString(
						R.string.please_wait));
				barProgressDialog.setProgress(values[0]);
			} else {
				String messageToShow = activity.getResources().getString(
						R.string.please_wait);
				if (textDialog != null) {
					messageToShow = textDialog;
				}
				barProgressDialog.setMessage(messageToShow);
				barProgressDialog.setProgress(values[0]);
			}
		}

		super.onProgressUpdate(values);
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// Stays -1 when the request fails or the response has no parsable "error" field; the early
		// return statements give null instead, and onPostExecute treats both as failure.
		int errorNum = -1;
		// Progress goes 10, 20, 50, 70, then 80 and 100 at the end; early returns skip the later
		// steps.
		this.publishProgress(10);
		try {

			// Parts common to all tasks are added first, then each task adds its own.
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			// The most basic of all: the email!!!
			entity.addPart("email", new StringBody(this.email));
			entity.addPart("securityToken", new StringBody(this.securityToken));
			entity.addPart("photo_collection", new StringBody(this.photoCollection));
			// Stays null for tasks that upload nothing.
			File file = null;

			this.publishProgress(20);

			switch (taskToDo) {
			// String.valueOf turns a target_code never set by setTarget_code into the text "null".
			case 31:
				this.urlPost = "api_mobilev1/checkIdentifierCode";
				entity.addPart("target_code", new StringBody(String.valueOf(target_code)));
				break;
			case 40:
				this.urlPost = "api_mobilev1/sell_picture";
				// Uses the last scanned code stored in preferences rather than the field set by
				// setTarget_code.
				target_code = sp.getString("last_code", "");
				entity.addPart("target_code", new StringBody(String.valueOf(target_code)));
				break;
			case -1:// ChangePassword
				this.urlPost = "api_mobilev1/changeUserPassword";
				entity.addPart("old_password", new StringBody(this.password));
				entity.addPart("new_password", new StringBody(
						this.newPassword));
				break;
			case 1: // Login
			    this.urlPost = "api_mobilev1/checkUserPassword";
				// Registration and login send the same parts; only the endpoint differs.
				if (registeringUser) {
					this.urlPost = "api_mobilev1/registerNewUser";
				}
				entity.addPart("password", new StringBody(this.password));
				break;
			case 2: // Create blank emotion
				this.urlPost = "api_mobilev1/createBlankEmotion";
				entity.addPart("hardware_identifier", new StringBody("App emotions"));
				break;
			// Images over 4 MB are replaced by a smaller copy from getLowerImage; if it returns
			// null the request is skipped and the message becomes "File size too high."
			case 3: // Upload image!!!

				this.urlPost = "api_mobilev1/uploadImage";

				entity.addPart("permalink", new StringBody(this.permalink));
				file = new File(this.fileUrl);
				ELog.d(this.tag, "File to upload length: " + file.length());
				// Bytes to megabytes, e.g. 5,242,880 bytes gives 5.0, which is over the 4 MB
				// limit.
				float fileSizeMB = ((float) file.length()) / 1024f / 1024f;
				if (fileSizeMB > 4f) {
					this.fileSizeCorrect = false;
				}
				if (!this.fileSizeCorrect) {
					String lowerImgUrl = UtilMethods
							.getLowerImage(this.fileUrl);

					if (lowerImgUrl != null) {
						this.fileUrl = lowerImgUrl;
						file = new File(this.fileUrl);
						this.fileSizeCorrect = true;
					}
				}
				if (this.fileSizeCorrect) {
					// The whole file is read into memory, with its length cast to int.
					byte[] bFile = new byte[(int) file.length()];
					// convert file into an array of bytes
					FileInputStream fileInputStream;
					fileInputStream = new FileInputStream(file);
					fileInputStream.read(bFile);
					fileInputStream.close();

					// The part's file name is the permalink plus the extension, e.g. "abc123.jpg".
					ByteArrayBody byteBody = new ByteArrayBody(bFile,
							this.permalink + this.extension);
					entity.addPart("uploadedFile", byteBody);
				}
				break;
			case 4: // Upload video
			case 15:
			case 18:
				// Endpoint order matters: 15 and 18 first get uploadSecureVideo, 4 then gets
				// uploadVideo, and 18 is finally overridden with changeSecuredContent below.
				if(taskToDo == 15 || taskToDo == 18){
					this.urlPost = "api_mobilev1/uploadSecureVideo";
				}
				entity.addPart("permalink", new StringBody(this.permalink));
				if (taskToDo == 4) {
					this.urlPost = "api_mobilev1/uploadVideo";
				}
				else if (taskToDo == 15) {
					// Task 15 takes its codes from preferences written by a successful task 11 or
					// 16.
					this.videoCode = sp.getString("current_video_code", "");
					entity.addPart("video_code", new StringBody(this.videoCode));
					this.config_code = sp.getString("current_config_code", "");
					entity.addPart("config_code", new StringBody(this.config_code));
				}
				else if (taskToDo == 18) {
					ELog.d("AsyncTasksManager", "changeSecuredContent");
					this.urlPost = "api_mobilev1/changeSecuredContent";
					// For task 18 the stored video code is sent as the video permalink.
					this.videoCode = sp.getString("current_video_code", "");
					entity.addPart("vid_permalink", new StringBody(this.videoCode));
					ELog.d("AsyncTasksManager", "Vid permalink sent: " + this.videoCode);
				}
				// Without an S3 link the file itself is uploaded, so a file path is required.
				if (S3url == null || S3url.equals("")) {
					// MULTIPART
					if (this.fileUrl == null || this.fileUrl.equals("")) {
						// Returning null skips the request; onPostExecute shows this text as a
						// toast.
						serverResponse = "File not found.";
						return null;
					}
					file = new File(this.fileUrl);
					ELog.d(this.tag, "File to upload length: " + file.length());
					// An empty or missing file fails the size check, and the later message then
					// asks for another upload method because the length is 0.
					if (file.length() == 0) {
						fileSizeCorrect = false;
					}
					fileSizeMB = (float) file.length() / 1024f / 1024f;
					// Videos over 50 MB are not sent; the path is stored as lastVideoUrl, which
					// tasks 15 and 18 read later when their own fileUrl is empty.
					if (this.fileSizeCorrect && fileSizeMB > 50f) {
						sp.edit().putString("lastVideoUrl", this.fileUrl)
								.commit();
						file = new File(this.fileUrl);
						if (file.exists()) {
							ELog.d(this.tag,
									"New file url is: " + file.length());
						}
						this.fileSizeCorrect = false;
					}
					if (this.fileSizeCorrect && fileUrl != null
							&& file.length() > 0) {
						byte[] bFile = new byte[(int) file.length()];
						// convert file into an array of bytes
						FileInputStream fileInputStream = new FileInputStream(
								file);
						fileInputStream.read(bFile);
						fileInputStream.close();

						// Video parts get a random 8-character name with ".mp4" whatever the
						// source extension.
						ByteArrayBody byteBody = new ByteArrayBody(bFile,
								UtilMethods.getRandomString(8) + ".mp4");
						entity.addPart("uploadedFile", byteBody);
					}
				} 
				else {
					// S3 link mode sends only the URL, so size limits do not apply.
					entity.addPart("media_s3_url", new StringBody(
							S3url));
				}

				break;
			// Unlike task 3, an image over 4 MB is not shrunk; the request is skipped.
			case 5: // recognize image
				this.urlPost = "api_mobilev1/recognizeImage";
				file = new File(this.fileUrl);
				ELog.d(this.tag, "File to upload length: " + file.length());
				fileSizeMB = ((float) file.length()) / 1024f / 1024f;
				if (fileSizeMB > 4f) {
					this.fileSizeCorrect = false;
				}

				if (this.fileSizeCorrect) {
					byte[] bFile = new byte[(int) file.length()];
					// convert file into an array of bytes
					FileInputStream fileInputStream;
					fileInputStream = new FileInputStream(file);
					fileInputStream.read(bFile);
					fileInputStream.close();

					ByteArrayBody byteBody = new ByteArrayBody(bFile,
							this.permalink + this.extension);
					entity.addPart("uploadedFile", byteBody);
				}
				break;
			case 6: // make multicontent
				this.urlPost = "api_mobilev1/convertToMulticontent";
				entity.addPart("permalink", new StringBody(this.permalink));
				break;
			case 7: // delete image
				this.urlPost = "api_mobilev1/deleteImage";
				entity.addPart("permalink", new StringBody(this.permalink));
				break;
			case 8: // change published status of image
				this.urlPost = "api_mobilev1/changeImageStatus";
				entity.addPart("permalink", new StringBody(this.permalink));
				// This task always sends status 0.
				entity.addPart("status", new StringBody("0")); // STATUS IS
																// FORCED TO 0
																// FOR THIS
																// METHOD
				break;
			case 9: // get image status

				this.urlPost = "api_mobilev1/getImageStatus";
				entity.addPart("permalink", new StringBody(this.permalink));

				break;
			case 10: // Finalize image

				this.urlPost = "api_mobilev1/finalizeImage";
				entity.addPart("permalink", new StringBody(this.permalink));

				break;
			// Tasks 11 and 16 share one request; they differ only in onPostExecute, where 16
			// always clears the multi_upload flags.
			case 11:
			case 16: // Upload secure image
				this.urlPost = "api_mobilev1/uploadSecureImage";
				// Hardware identifier
				entity.addPart("hardware_identifier", new StringBody("App emotions multi"));
				// A non-empty S3 link is sent in place of the image; the thumbnail link is
				// optional.
				if (S3url != null && !S3url.equals("")) {

					entity.addPart("image_s3_url", new StringBody(
							S3url));
					if(S3urlthumb != null && !S3urlthumb.equals("")){
						entity.addPart("image_s3_url_thumb", new StringBody(
								S3urlthumb));
					}
				}
				else{
				
					// Without an S3 link the same 4 MB check and shrink fallback as task 3
					// applies.
					file = new File(this.fileUrl);
					ELog.d(this.tag, "File to upload length: " + file.length());
					fileSizeMB = ((float) file.length()) / 1024f / 1024f;
					if (fileSizeMB > 4f) {
						this.fileSizeCorrect = false;
					}
	
					if (!this.fileSizeCorrect) {
						String lowerImgUrl = UtilMethods
								.getLowerImage(this.fileUrl);
	
						if (lowerImgUrl != null) {
							this.fileUrl = lowerImgUrl;
							file = new File(this.fileUrl);
							this.fileSizeCorrect = true;
						}
					}
	
					if (this.fileSizeCorrect) {
						byte[] bFile = new byte[(int) file.length()];
						// convert file into an array of bytes
						FileInputStream fileInputStream;
						fileInputStream = new FileInputStream(file);
						fileInputStream.read(bFile);
						fileInputStream.close();
						// Random name: the first 10 characters of a random UUID followed by a
						// random integer, then the file extension.
						String randomFilename = UUID.randomUUID().toString()
								.substring(0, 10)
								+ new Random().nextInt(515235);
						ByteArrayBody byteBody = new ByteArrayBody(bFile,
								randomFilename + this.extension);
						entity.addPart("uploadedFile", byteBody);
					}
				}
	
				break;
			case 12: // Get user emotions
				this.urlPost = "api_mobilev1/getUserEmotions";
				break;
			case 25: // Get user data
				// The folder comes from the curr_folder preference, sent as an empty string when
				// unset.
				entity.addPart("folder_id", new StringBody(sp.getString("curr_folder", "")));
				this.urlPost = "api_mobilev1/getUserData";
				break;
			case 13: // Rotate video
				this.urlPost = "api_mobilev1/rotateVideo";
				entity.addPart("permalink", new StringBody(this.permalink));
				// The video code is sent under the config_code name and left out when null.
				if (videoCode != null) {
					entity.addPart("config_code", new StringBody(
							this.videoCode));
				}

				break;
			case 14: // Check and set video code
				this.urlPost = "api_mobilev1/checkVideoCode";
				entity.addPart("permalink", new StringBody(this.permalink));
				// The response to this check supplies the emotion and video details stored by
				// onPostExecute.
				entity.addPart("video_code", new StringBody(this.videoCode));
				break;
			case 17: // Change video code
				this.urlPost = "api_mobilev1/changeVideoCode";
				// Here permalink is the video permalink, matched by findMulticontentbyPermaVid on
				// success.
				entity.addPart("vid_permalink", new StringBody(
						this.permalink));
				entity.addPart("new_code", new StringBody(this.videoCode));
				break;
			case 26: // Delete emotion
				this.urlPost = "api_mobilev1/deleteEmotion";
				// videoCode holds the permalink of the content to delete; onPostExecute uses it to
				// remove the local copy.
				entity.addPart("permalink", new StringBody(String.valueOf(this.videoCode)));
				break;
			case 19: // Forgot my password
				this.urlPost = "api_mobilev1/forgotPassword";
				break;
			case 20: // Get printers
				this.urlPost = "api_mobilev1/getPrinters";
				break;
			case 27: // Get orders
				this.urlPost = "api_mobilev1/getUserPrintOrders";
				break;
			case 21: // Print file
				this.urlPost = "api_mobilev1/print_picture";
				// The printer id comes from selected_printer, which a tap in the task 20 list
				// stores.
				entity.addPart("printer_id", new StringBody(sp.getString("selected_printer", "")));
				// Without a file path the request is skipped and this text is toasted.
				if (this.fileUrl == null) {
					serverResponse = "No file url detected";
					return null;
				}

				file = new File(this.fileUrl);
				fileSizeMB = ((float) file.length()) / 1024f / 1024f;
				if (fileSizeMB > 4f) {
					this.fileSizeCorrect = false;
				}

				if (this.fileSizeCorrect) {
					byte[] bFile = new byte[(int) file.length()];
					// convert file into an array of bytes
					FileInputStream fileInputStream;
					fileInputStream = new FileInputStream(file);
					fileInputStream.read(bFile);
					fileInputStream.close();
					String randomFilename = UUID.randomUUID().toString()
							.substring(0, 10)
							+ new Random().nextInt(515235);
					ByteArrayBody byteBody = new ByteArrayBody(bFile,
							randomFilename + this.extension);
					entity.addPart("uploadedFile", byteBody);
				}
				break;
			case 23: // Create print order
				// No extra parts; the order id in the reply is saved as current_order_id for task
				// 24.
				this.urlPost = "api_mobilev1/createNewPrintOrder";
				break;
			case 24: // Add file to order
				if (!this.fileSizeCorrect) {
					break;
				}
				// Task 24 sends the file with no size check.
				this.urlPost = "api_mobilev1/addFileToOrder";
				file = new File(this.fileUrl);
				// Replaces the extension computed by setFileUrl with the one from the absolute
				// path.
				this.extension = UtilMethods.getFileExtension(file
						.getAbsolutePath());
				byte[] bFile = new byte[(int) file.length()];
				// convert file into an array of bytes
				FileInputStream fileInputStream = new FileInputStream(file);
				fileInputStream.read(bFile);
				fileInputStream.close();
				String randomFilename = UUID.randomUUID().toString()
						.substring(0, 10)
						+ new Random().nextInt(515235);
				ByteArrayBody byteBody = new ByteArrayBody(bFile,
						randomFilename + this.extension);
				entity.addPart("uploadedFile", byteBody);
				// Links the file to the order created by the last successful task 23.
				entity.addPart("print_order_id", new StringBody(sp.getString("current_order_id", "")));
				break;
			default:
				break;
			}

			// Only size failures stop the request here; other tasks always reach the POST.
			this.publishProgress(50);

			// If the file is to big we don't send it to the server
			if (!this.fileSizeCorrect) {
				// A length of 0 means the file is missing or empty; any other failure means it was
				// too large.
				if(file.length() <= 0){
					serverResponse = "File not found. Please choose other way to upload the video.";
				}
				else{
					serverResponse = "File size too high.";
				}
				return null;
			} else {
				ELog.d(this.tag, "Server to post is: " + this.urlServer
						+ this.urlPost);
				// Plain concatenation, so urlServer must end with "/" and urlPost must not begin
				// with one.
				HttpPost post = new HttpPost(this.urlServer + this.urlPost);
				post.setEntity(entity);
				// A new client is created for each request.
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);

				this.publishProgress(70);

				if (response != null) {
					// The whole body is read as text and stays in serverResponse for onPostExecute
					// to show if no JSON message replaces it.
					this.serverResponse = EntityUtils.toString(response.getEntity());

					try {
						
						ELog.d(this.tag, "Raw server response: "
								+ this.serverResponse);

						// Tasks 25 and 27 are counted as successful before parsing; if "orders" is
						// missing the exception is caught, errorNum stays 0, listItems stays null
						// and the list is not filled.
						if(taskToDo == 25 || taskToDo == 27){
							errorNum = 0;
							JSONObject jsonObject = new JSONObject(serverResponse);
							switch(taskToDo){
							case 25:
								addEmotionsToLocal(jsonObject);
								break;
							case 27:
								listItems = jsonObject.getJSONArray("orders");
								break;
							}
						}
						else{
							JSONObject jsonObject = new JSONObject(this.serverResponse);
							// A missing "error" key throws, is caught below, and leaves errorNum
							// at -1.
							String error = jsonObject.getString("error");
							if(error != null){
								// The error is sent as text, e.g. "0" gives 0; non-numeric text
								// throws and leaves -1.
								errorNum = Integer.parseInt(error);
								switch(errorNum){
								case 0:
									ELog.d(this.tag, "Server task executed successfully");
			
									// Handle the message response
									if (jsonObject.has("message")) {
										// The message becomes serverResponse, which later steps
										// read as data: task 2 stores it as the new permalink, and
										// tasks 11 and 16 store it as the video code.
										serverResponse = jsonObject.getString("message");
									} else {
										serverResponse = "Received response";
									}
			
									// Fields filled here are read on the UI thread by
									// onPostExecute.
									switch (taskToDo) {
			
									case 3:
										received_url = jsonObject.getString("image_url");
										break;
									case 4:
										received_url = jsonObject.getString("video_url");
										break;
									case 13:
			
										break;
									case 14:
			
										// Task 14 replaces permalink with the recognized emotion's
										// permalink, which onPostExecute uses for its lookups.
										content_permalink = jsonObject.getString("vid_permalink");
										received_url = jsonObject.getString("image_path");
										media_path = jsonObject.getString("video_path");
										permalink = jsonObject.getString("emotion_permalink");
										break;
									case 23:
										received_order_id = jsonObject.getString("order_id");
										// Saved from the background thread so task 24 can find the
										// order.
										sp.edit().putString("current_order_id", received_order_id).commit();
										break;
									case 11:
									case 16:
										received_permalink = jsonObject.getString("permalink");
										config_code = jsonObject.getString("config_code");
										received_url = jsonObject.getString("image_url");
										content_permalink = jsonObject
												.getString("content_permalink");
			
										break;
									case 15:
									case 18:
										// Group video
										received_url = jsonObject.getString("media_url");
			
										break;
									case 20:
									case 22:
										// Printers
										JSONArray jsonArray = jsonObject.getJSONArray("printers");
										ELog.d("com.cb.emotions", "Size of printers: " + jsonArray.length());
										listItems = jsonArray;
										break;
									}
									break;
								// Error code 31 gets no toast here; being non-zero it still leads
								// to the failure branch in onPostExecute.
								case 31:								
									break;
									
								default:
									// Other error codes take the server's message and show it on
									// the UI thread at once.
									serverResponse = jsonObject.getString("message");
									ELog.d(this.tag, "Error received is: " + serverResponse);
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Toast.makeText(activity, serverResponse, Toast.LENGTH_SHORT).show();
											
										}
									});
									break;
								}
							}
						}
					} catch (Exception e) {
						Log.e(tag, "Error parsing response from server");
					}
				}
			}
		} catch (MalformedURLException ex) {
			// Network failures are logged; the task then ends with errorNum still -1.
			Log.e(tag, "URL error: " + ex.getMessage(), ex);
		} catch (IOException ioe) {
			Log.e(tag, "IO error: " + ioe.getMessage(), ioe);
		}

		this.publishProgress(80);
		this.publishProgress(100);

		// Only paths that reach here publish 80 and 100.
		return errorNum;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Only 0 counts as success; null from an early return and every non-zero code go to the
		// else branch.
		if (result != null && result == 0) {
			switch (taskToDo) {

			case -1: // Change password
				UtilMethods.showCustomToast(
						activity.getResources().getString(R.string.password_changed_succesfully), activity);
				break;
			case 1: // Login
				// Login saves the session state, then loads the user's data in a second task
				// without a spinner, on the same server.
				sp.edit().putBoolean("loggedIn", true).commit();
				sp.edit().putString("accountEmail", email).commit();
				if (dialog != null) {
					dialog.dismiss();
				}
				AsynkTasksManager userEmotions = new AsynkTasksManager(activity, 25);
				userEmotions.setParams(sp.getString("accountEmail", ""), null, null,
						sp);
				userEmotions.setGotoListEmotions(false);
				userEmotions.setServerURL(urlServer);
				userEmotions.setShowProgressDialog(false);
				userEmotions.execute();
				break;

			// serverResponse holds the "message" field here, stored as the new creation permalink.
			case 2: // Create blank emotion
				sp.edit().putString("currentCreationPerma", this.serverResponse)
						.commit();
				// With the admin menu, nothing else runs; without it, the code falls through into
				// the task 3 handling below.
				if (this.showAdminMenu) {
					break;
				}
				// Without the admin menu, continue as an uploaded image
			case 3: // Upload image

				dbHandler = new DbHandler(activity);
				// A record is only added when none exists for the permalink; an existing one keeps
				// its old URLs.
				this.emotion = dbHandler.findEmotion(permalink);
				if (this.emotion == null) {
					this.emotion = new EmotionLocal();
					this.emotion.setPermalink(this.permalink);
					this.emotion.setImg_path_server(this.received_url);
					this.emotion.setImg_path_local(this.fileUrl);
					this.emotion.setImageDownloaded(1);
					ELog.d(this.tag, "Received url id: " + this.received_url);
					dbHandler.addEmotion(emotion);
				}
				if (intentRequest != 0) {
					// Opens the choose-action dialog when the caller asked for a follow-up screen.
					CustomDialogs.createDialogChooseAction(activity, sp, 5);
				}
				
				sp.edit().putBoolean("imageUploaded", true).commit();
				break;
			case 4: // Upload Video
				// Stores the uploaded video's server and local paths on the emotion being created.
				EmotionLocal videoEmotion = dbHandler.findEmotion(permalink);
				if (videoEmotion != null) {
					videoEmotion.setVid_path_server(received_url);
					videoEmotion.setVid_path_local(fileUrl);
					videoEmotion.setVideoDownloaded(1);
				}
				dbHandler.updateEmotion(videoEmotion);

				// Finalizing starts task 10 for the current creation permalink, then clears it so
				// the next creation starts fresh.
				if (this.finalizeImage) {
					AsynkTasksManager asynkTask = new AsynkTasksManager(activity,
							10);
					asynkTask.setParams(sp.getString("accountEmail", ""), null,
							null, sp);
					asynkTask.setServerURL(urlServer);
					asynkTask.execute();

					this.resetCreationPermalink(sp);
				}
				break;
			case 5: // Recognize image
				break;
			case 6: // convert to multicontent
				break;
			case 7: // delete image
				break;
			case 8: // change published status
				break;
			case 9: // Get image status
				break;
			case 10: // finalize image
				break;
			case 18:
				// Task 18 clears change_media and then runs the task 15 handling below.
				sp.edit().putBoolean("change_media", false).commit();
			case 15: // Upload secure video
				dbHandler = new DbHandler(activity);
				Multicontent newMulti2 = null;
				// Task 18 finds the content by its video permalink; task 15 tries code plus
				// permalink first, then the permalink as a video permalink.
				if(taskToDo == 18){
					newMulti2 = dbHandler.findMulticontentbyPermaVid(videoCode);
					
				}
				else{
					newMulti2 = dbHandler.findMulticontent(videoCode, permalink);
					if(newMulti2 == null){
						newMulti2 = dbHandler.findMulticontentbyPermaVid(permalink);
					}
				}
				// Falls back on the path saved when an upload was too large.
				if(fileUrl == null || fileUrl.equals("")){
					fileUrl = sp.getString("lastVideoUrl", "");
				}
				if (newMulti2 != null) {
					ELog.d("com.cb.emotions",
							"Updating coded emotion. " + newMulti2.getVidPermalink());
					newMulti2.setVid_path_local(fileUrl);
					newMulti2.setVid_path_server(received_url);
					newMulti2.setVideoDownloaded(1);
					dbHandler.updateMulticontent(newMulti2);
				} else {
					newMulti2 = new Multicontent();
					newMulti2.setPermalink(permalink);
					newMulti2.setCode(videoCode);
					newMulti2.setVid_path_local(fileUrl);
					newMulti2.setVid_path_server(received_url);
					newMulti2.setVideoDownloaded(1);
					dbHandler.addMulticontent(newMulti2);
					
				}
				// The parent emotion is marked as having a downloaded video from the new URL.
				EmotionLocal newEmotion = dbHandler.findEmotion(permalink);
				if(newEmotion != null){
					newEmotion.setVid_path_server(received_url);
					newEmotion.setVideoDownloaded(1);
					newEmotion.setDownloadingVideo(0);
					dbHandler.updateEmotion(newEmotion);
				}
				
				// Task 18 always shows the toast; task 15 shows it only inside an activity whose
				// class name contains "Camera".
				if(taskToDo != 15 || activity.getLocalClassName().contains("Camera")){
					UtilMethods.showCustomToast(
							activity.getResources().getString(
									R.string.video_uploaded), activity);
				}
				dismissDialog();
				this.resetCreationPermalink(sp);
				break;
			case 11: // create secure emotion
			case 16:
				// The permalink from the server becomes the current creation.
				sp.edit().putString("currentCreationPerma", this.received_permalink)
				.commit();

				ELog.d(tag, "Received permalink is: " + this.received_permalink);
				dbHandler = new DbHandler(activity);
				EmotionLocal emlocal = dbHandler
						.findEmotion(this.received_permalink);
				// A new emotion is added with the uploaded image; an existing one only gets its
				// server URL and content link updated.
				if(emlocal == null){
					emlocal = new EmotionLocal();
					emlocal.setPermalink(this.received_permalink);
					emlocal.setImageDownloaded(1);
					emlocal.setImg_path_local(fileUrl);
					emlocal.setImg_path_server(received_url);
					emlocal.setIsMulticontent(1);
					emlocal.setMulticontentCode(this.content_permalink);
					dbHandler.addEmotion(emlocal);
				}
				else{
					emlocal.setImg_path_server(received_url);
					emlocal.setIsMulticontent(1);
					emlocal.setMulticontentCode(this.content_permalink);
					dbHandler.updateEmotion(emlocal);
				}
				// Looks up content by the config code from the reply and the permalink the upload
				// started with; any match is deleted and replaced by a fresh row below.
				Multicontent multi = dbHandler.findMulticontent(this.config_code, this.permalink);
				if(multi != null){
					dbHandler.deleteMulticontent(multi);
					// The deleted row is replaced by a new one below
					multi = null;
				}
				if(multi == null){
					multi = new Multicontent();
					// The code is the response message, as set in doInBackground.
					multi.setCode(serverResponse);
					multi.setVidPermalink(content_permalink);
					multi.setPermalink(this.received_permalink);
					multi.setConfigurationCode(this.config_code);
					multi.setImageLocalUrl(fileUrl);
					multi.setImageServerUrl(received_url);
					multi.downloadImage(activity);
					dbHandler.addMulticontent(multi);
				}
				// These keys feed the next upload: task 15 reads current_video_code and
				// current_config_code.
				sp.edit().putString("last_vid_perma", content_permalink).commit();
				sp.edit().putString("edit_code_vid_perma", content_permalink).commit();
				sp.edit().putString("current_config_code", this.config_code).commit();
				sp.edit().putString("current_video_code", serverResponse).commit();

				// For task 16, or task 11 with multi_upload set, the multi-upload and change-media
				// flags are cleared.
				if(taskToDo != 11 || sp.getBoolean("multi_upload", false)){
					boolean multi_up = sp.getBoolean("multi_upload", false);
					sp.edit().putBoolean("multi_upload", false).commit();
					sp.edit().putBoolean("change_media", false).commit();
					sp.getString("url_vid_frames", "");
					
					if(multi_up){
						sp.getString("lastVideoUrl", "");
					}
				}
				
				// Marks that the image step of the creation is done.
				sp.edit().putBoolean("imageUploaded", true).commit();
				dismissDialog();
				break;
			case 12: // getEmotions
			case 25: // user data
				// Task 12 stores the raw response; task 25 already stored its permalink list in
				// addEmotionsToLocal.
				if(taskToDo == 12){
					sp.edit().putString(UtilMethods.KEY_USER_EMOTIONS, this.serverResponse).commit();
				}
				// Fetches files that the stored records reference but that are not on the device
				// yet.
				UtilMethods.downloadNonLocalFiles(activity);
				break;
			case 13: // rotate video
				UtilMethods.showCustomToast(
						activity.getResources().getString(
								R.string.rotate_finished), activity);
				break;
			case 14: // Check video code

				((EmotionsARCamera) activity).cancel();
				// All local emotions are removed before the recognized one is saved, so only it
				// remains; the casts need the camera activity.
				dbHandler.removeAllEmotions(activity);

				sp.edit().putString("target_code", videoCode).commit();
				((EmotionsARCamera) activity).last_permalink = "";
				((EmotionsARCamera) activity).last_ar_item = null;
				((EmotionsARCamera) activity).clearTracking();
				EmotionLocal emotion = dbHandler.findEmotion(permalink);
				// A new emotion is built from the response; an existing one gets its link, viewed
				// flag and video path updated.
				if (emotion == null) {
					emotion = new EmotionLocal();
					emotion.setPermalink(this.permalink);
					emotion.setImg_path_server(this.received_url);
					emotion.setMulticontentCode(content_permalink);
					if(media_path != null && !media_path.equals("")){
						emotion.setVid_path_server(media_path);
					}
					emotion.setIsMulticontent(1);
					emotion.setViewed(1);
					
					emotion.saveRecognition();
					dbHandler.addEmotion(emotion);
				}
				else{
					emotion.setMulticontentCode(content_permalink);
					emotion.setViewed(1);
					emotion.saveRecognition();
					if(media_path != null && !media_path.equals("")){
						emotion.setVid_path_server(media_path);
						sp.edit().putString("last_video", media_path).commit();
					}
					emotion.setIsMulticontent(1);
					dbHandler.updateEmotion(emotion);
				}
				
				// After an insert the row is read back so later updates use the stored copy.
				Multicontent multi2 = dbHandler.findMulticontent(videoCode, this.permalink);
				if(multi2 == null){
					multi2 = new Multicontent();
					multi2.setPermalink(permalink);
					multi2.setCode(videoCode);
					multi2.setVidPermalink(content_permalink);
					multi2.setViewed(1);
					
					multi2.saveRecognition();
					if(media_path != null && !media_path.equals("")){
						multi2.setVid_path_server(media_path);
					}
					dbHandler.addMulticontent(multi2);
					multi2 = dbHandler.findMulticontent(videoCode, this.permalink);
				}
				else{
					multi2.setPermalink(permalink);
					multi2.setCode(videoCode);
					multi2.setVidPermalink(content_permalink);
					multi2.setViewed(1);
					
					multi2.saveRecognition();
					if(media_path != null && !media_path.equals("")){
						multi2.setVid_path_server(media_path);
					}
					dbHandler.updateMulticontent(multi2);
				}
				// The image URL is copied onto the coded content when the emotion's multivideo
				// flag is 0.
				if(emotion.getIsMultivideo() == 0 && multi2 != null){
					multi2.setImageServerUrl(received_url);
					dbHandler.updateMulticontent(multi2);
				}
				
				((EmotionsARCamera) activity).showCode(videoCode);
				((EmotionsARCamera) activity).dbHandler = dbHandler;
				((EmotionsARCamera) activity).currentEmotion = emotion;
				((EmotionsARCamera) activity).stopFinder();
				((EmotionsARCamera) activity).scan();
				// The camera is handed the handler and emotion, restarts scanning, and then the
				// dialog closes.
				dismissDialog();
				break;
			case 17: // Change code
				// permalink holds the video permalink for this task.
				Multicontent multi3 = dbHandler.findMulticontentbyPermaVid(permalink);
				if (multi3 != null) {
					ELog.d("com.cb.emotions",
							"Updating coded emotion. " + multi3.getVidPermalink());
					multi3.setCode(videoCode);
					dbHandler.updateMulticontent(multi3);
				}
				// Activities whose class name contains "Process" clear the pending code-edit
				// permalink.
				if(activity.getLocalClassName().contains("Process")){
					sp.edit().putString("edit_code_vid_perma", "").commit();
				}
				UtilMethods.showCustomToast(
						activity.getResources().getString(R.string.code_changed), activity);
				// Shows the new code in the caller's view when one was set.
				if(textViewCode != null){
					ELog.d("com.cb.emotions", "We updated the videoCode");
					textViewCode.setText(videoCode);
					textViewCode.postInvalidate();

				}
				dismissDialog();
				break;
			case 19: // Forgot password
				UtilMethods.showCustomToast(
						activity.getResources().getString(
								R.string.reset_password_email_sent), activity);
				dismissDialog();
				break;
			case 20: // Get printers
				dismissDialog();
				// Printers are listed by name; a tap stores the printer for task 21.
				showInListView("name");
				break;
			case 27: // Get print orders
				// Orders are listed by order_id, without a click handler.
				showInListView("order_id");
				break;
			case 26: // Delete emotion or video
				Multicontent multicontent = dbHandler.findMulticontentbyPermaVid(videoCode);
				// A video deleted on the server need not be stored here
				if (multicontent != null) {
					EmotionLocal emotionLocal = dbHandler.findEmotion(multicontent.getPermalink());
					// The emotion's link is cleared only when it still points at the deleted
					// video.
					if (emotionLocal != null && emotionLocal.getMulticontentCode().equals(multicontent.getVidPermalink())) {
						emotionLocal.setMulticontentCode("");
						dbHandler.updateEmotion(emotionLocal);
					}
					dbHandler.deleteMulticontent(multicontent);
				}
				// In list activities the row whose id was set with setView_id is hidden; failures
				// are only logged.
				if(activity.getLocalClassName().contains("List")){
					try{
						View view = activity.findViewById(this.view_id);
						UtilMethods.hideRow(view);
					}
					catch(Exception e){
						ELog.d(tag, "Could not set view GONE - AsynkTaskManager");
					}
				}
				break;
			case 21: // Print picture
				dismissDialog();
				break;
			case 22:
				break;
			case 23: // Create print order
				break;
			case 31: // Check identifier
				// The checked code becomes the active target.
				sp.edit().putString("target_code", target_code).commit();
				UtilMethods.showCustomToast(
						activity.getResources().getString(R.string.target_set), activity);
				if(activity.getLocalClassName().contains("EmotionsARCamera")){
					((EmotionsARCamera)activity).hide_target_toast();
					((EmotionsARCamera)activity).last_permalink = "";
				}
				break;
			case 40: // Buy Picture
				UtilMethods.showCustomToast("SUCCESSFULLY SOLD", activity);
				break;
			}
		} else {
			// Failures of tasks -1, 14, 17 and 21 show nothing here.
			switch(taskToDo){
				case -1:
				case 14:
				case 17:
				case 21:
			
					break;
				case 1:
					// A failed login marks the session as logged out.
					sp.edit().putBoolean("loggedIn", false).commit();break;
				case 31:
					UtilMethods.showCustomToast(activity.getResources().getString(R.string.not_found), activity);
					break;
				default:
					// Other failures show the message unless it is empty or starts with "<html>",
					// as a returned HTML page would.
					if(serverResponse != null && !serverResponse.equals("") && !serverResponse.startsWith("<html>")){
						UtilMethods.showCustomToast(serverResponse, activity);
					}
					break;
			}
		}

		// The spinner is closed whatever the result; an exception while closing is only logged.
		try {
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
		} catch (Exception e) {
			ELog.d(this.tag, "Error showing dialog. AsynkTaskManager");
		}

		super.onPostExecute(result);
	}

	/**
	 * Must be set before execute() for tasks 20 and 27 to show their results.
	 */
	public void setListView(ListView lv) {
		this.listView = lv;
	}

	/**
	 * Shows the given field of each item received in the list view, if one was set. A tap on a
	 * printer stores its id as the selected printer.
	 */
	private void showInListView(String field) {
		// Nothing to show when no list view was set or the response had no array.
		if (listView == null || listItems == null) {
			return;
		}
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < listItems.length(); i++) {
			// optString gives an empty row for an item without the field.
			rows.add(listItems.optJSONObject(i).optString(field));
		}
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		// Only the printer list gets a click handler.
		if (taskToDo == 20) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Stores the tapped printer's id, which task 21 sends as printer_id.
					sp.edit().putString("selected_printer", listItems.optJSONObject(position).optString("id")).commit();
				}
			});
		}
	}

	/**
	 * Dismisses the dialog handled by this asynk task.
	 */
	public void dismissDialog() {
		// Does nothing when there is no dialog or it is already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * This method resets the shared preferences permalink of the user emotion
	 * creation.
	 * 
	 * @param sp
	 *            SharedPreferences
	 */
	public void resetCreationPermalink(SharedPreferences sp) {

		// Clearing both keys ends the current creation, so the next one starts without a permalink
		// or upload flag.
		sp.edit().putString("currentCreationPerma", "").commit();

		sp.edit().putBoolean("imageUploaded", false).commit();
	}

	/* ----------INIT PAYMENT METHODS---------- */

	/**
	 * Sets the payment amount.
	 * 
	 * @param paymentAmount
	 */
	public void setPaymentAmount(float paymentAmount) {
		// Stored only; no request in this class sends it.
		this.payment_amount = paymentAmount;
	}

	/**
	 * Sets the payment location.
	 * 
	 * @param pay_location
	 */
	public void setPaymentLocation(String pay_location) {
		// Stored only; no request in this class sends it.
		this.payment_location = pay_location;
	}

	/**
	 * Sets the payment done status.
	 * 
	 * @param pay_done
	 */
	public void setPaymentDone(int pay_done) {
		// Stored only; no request in this class sends it.
		this.payment_done = pay_done;
	}

	/**
	 * Sets the number of the file to print.
	 * 
	 * @param printed_num
	 */
	public void setPrintFile(int printed_num) {
		// Stored only; no request in this class sends it.
		this.print_file_num = printed_num;
	}

	/* ----------END PAYMENT METHODS---------- */
	
	/**
	 * Replaces the local emotions and coded emotions with the ones in the
	 * "user_emotions" array of the server response.
	 * 
	 * @param jsonObject
	 */
	public void addEmotionsToLocal(JSONObject jsonObject){
		// Collects each item's permalink followed by "--", e.g. "a1--v2--", and stores the list as
		// KEY_USER_EMOTIONS.
		String user_emotions = "";
		
		if(jsonObject != null){
			JSONArray jsonArray = null;
			try {
				// A missing "user_emotions" array leaves local data untouched.
				jsonArray = jsonObject.getJSONArray("user_emotions");
			} catch (Exception e) {
				ELog.d(tag, e.getMessage());
			}
			if (jsonArray != null) {
				dbHandler.getAllEmotions();
				try {
					// Every local emotion is removed first so only the server's list remains; a
					// failure here is ignored.
					dbHandler.removeAllEmotions(this.activity);
				} catch (Exception e) {
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject json = jsonArray.getJSONObject(i);
						// Items without emotion_type keep an empty type and are not stored.
						String emotion_type = "";
						if (json.has("emotion_type")) {
							ELog.d("com.cb.emotions", "Emotion type is: " + json.get("emotion_type"));
							emotion_type = json.getString("emotion_type");
						}
						String item_permalink = "";
						// permalink takes priority over vid_permalink; either way it is added to
						// the list.
						if (json.has("permalink")) {
							item_permalink = json.getString("permalink");
							user_emotions = user_emotions + item_permalink
									+ "--";
						} else if (json.has("vid_permalink")) {
							user_emotions = user_emotions
									+ json.getString("vid_permalink")
									+ "--";
							item_permalink = json
									.getString("vid_permalink");
						}
						// Only items whose image_url is present and is not the text "null" are
						// stored.
						if (json.has("image_url")
								&& !json.getString("image_url").equals("null")) {
							// Find emotion by permalink
							if (emotion_type.equals("emotion")) {
								// Plain emotions are created when missing and read back before
								// their fields are filled.
								EmotionLocal emotion_local = dbHandler
										.findEmotion(item_permalink);
								if (emotion_local == null
										&& json.has("image_url")) {
									emotion_local = new EmotionLocal();
									emotion_local
											.setPermalink(item_permalink);
									emotion_local
											.setIsMulticontent(1);
									dbHandler.addEmotion(emotion_local);
									emotion_local = dbHandler
											.findEmotion(item_permalink);
								}
								if (json.has("image_url")) {
									// video_url, image_url, created_at and timeleft are all
									// required; a missing key throws, so this item is skipped and
									// the loop continues.
									emotion_local.setVid_path_server(json
											.getString("video_url"));
									emotion_local.setImg_path_server(json
											.getString("image_url"));
									emotion_local.setCreated_at(json
											.getString("created_at"));
									emotion_local.setTimeLeft(json
											.getInt("timeleft"));
									dbHandler
											.updateEmotion(emotion_local);
								}
							} else if (emotion_type.equals("multicontent")) {
								if (json.has("image_url")) {
									EmotionLocal emotion_local = dbHandler
											.findEmotion(item_permalink);
									boolean saveMulti = false;
									if (emotion_local == null
											&& saveMulti) {
										emotion_local = new EmotionLocal();
										emotion_local
												.setPermalink(item_permalink);
										if (json.has("video_url")) {
											emotion_local
													.setVid_path_server(json
															.getString("video_url"));
										}
										emotion_local
												.setImg_path_server(json
														.getString("image_url"));
										emotion_local
												.setCreated_at(json
														.getString("created_at"));
										emotion_local
												.setTimeLeft(json
														.getInt("timeleft"));
										emotion_local
										.setIsMulticontent(1);
										dbHandler
												.updateEmotion(emotion_local);
										dbHandler.addEmotion(emotion_local);
									}
								}
							} else if (emotion_type.equals("coded_emotion")) {
								// If we get an item that is coded, we search for the permalink, which is the multicontentVideo permalink
								ELog.d(tag, "Item is coded. Multi perma:" + item_permalink);
								
								// Coded items are matched by their video permalink;
								// emotion_permalink, secure_code and created_at are required,
								// while the other keys are optional.
								Multicontent coded_emotion = dbHandler.findMulticontentbyPermaVid(item_permalink);
								String linked_emotion = "";
								if(json.has("emotion_permalink")){
									linked_emotion = json.getString("emotion_permalink");
								}
								if(coded_emotion == null){
									ELog.d(tag, "multi is null");
									coded_emotion = new Multicontent();
									coded_emotion.setVidPermalink(item_permalink);
									if (json.has("video_url")) {
										coded_emotion.setVid_path_server(json.getString("video_url"));
									}
									if (json.has("image_url")) {
										coded_emotion.setImage_server_url(json.getString("image_url"));
									}
									coded_emotion.setVidPermalink(item_permalink);
									coded_emotion.setPermalink(json.getString("emotion_permalink"));
									coded_emotion.setCode(json.getString("secure_code"));
									coded_emotion.setCreated_at(json.getString("created_at"));
									if (json.has("configuration_code")) {
										coded_emotion.setConfigurationCode(json.getString("configuration_code"));
									}
									if (json.has("timeleft")) {
										coded_emotion.setTimeLeft(json.getInt("timeleft"));
									}
									if (json.has("print_order_id")) {
										coded_emotion.setPrint_order_id(json.getString("print_order_id"));
									}
									dbHandler
											.addMulticontent(coded_emotion);
									
								}
								else{
									coded_emotion.setVidPermalink(item_permalink);
									if (json.has("video_url")) {
										coded_emotion.setVid_path_server(json.getString("video_url"));
									}
									if (json.has("image_url")) {
										coded_emotion.setImage_server_url(json.getString("image_url"));
									}
									coded_emotion.setVidPermalink(item_permalink);
									coded_emotion.setPermalink(json.getString("emotion_permalink"));
									coded_emotion.setCode(json.getString("secure_code"));
									coded_emotion.setCreated_at(json.getString("created_at"));
									if (json.has("configuration_code")) {
										coded_emotion.setConfigurationCode(json.getString("configuration_code"));
									}
									if (json.has("timeleft")) {
										coded_emotion.setTimeLeft(json.getInt("timeleft"));
									}
									if (json.has("print_order_id")) {
										coded_emotion.setPrint_order_id(json.getString("print_order_id"));
									}
									dbHandler
											.updateMulticontent(coded_emotion);
								}
								// The linked emotion gets this video only when it has no content
								// code yet; a missing emotion is created already linked.
								if(!linked_emotion.equals("")){
									EmotionLocal emotion_linked = dbHandler.findEmotion(linked_emotion);
									if(emotion_linked != null){
										if(emotion_linked.getMulticontentCode() == null || 
												emotion_linked.getMulticontentCode() != null && emotion_linked.getMulticontentCode().equals("")){
											emotion_linked.setIsMulticontent(1);
											emotion_linked.setMulticontentCode(item_permalink);
											emotion_linked.setVid_path_server(coded_emotion.getVid_path_server());
											dbHandler
													.updateEmotion(emotion_linked);
										}
									}
									else{
										emotion_linked = new EmotionLocal();
										emotion_linked.setPermalink(linked_emotion);
										emotion_linked.setIsMulticontent(1);
										emotion_linked.setMulticontentCode(item_permalink);
										emotion_linked.setVid_path_server(coded_emotion.getVid_path_server());
										dbHandler.addEmotion(emotion_linked);
									}
								}
								
								
							}
						}
					} catch (Exception e) {
						// Errors are caught per item, so one bad entry does not stop the others.
						ELog.d("com.cb.emotions", "Error parsing json:"
								+ e.getMessage());
					}
				}
			}
		}
		// With no permalinks at all, the previous stored list is kept.
		if(!user_emotions.equals("")){
			sp.edit().putString(UtilMethods.KEY_USER_EMOTIONS, user_emotions).commit();
		}
		
	}

	/**
	 * Id of the row hidden after a successful task 26 in a list activity.
	 */
	public void setView_id(int view_id) {
		this.view_id = view_id;
	}

	/**
	 * Stored by login for the chained task 25.
	 */
	public void setGotoListEmotions(boolean gotoListEmotions) {
		this.gotoListEmotions = gotoListEmotions;
	}

	public boolean isShowProgressDialog() {
		return showProgressDialog;
	}

	/**
	 * Must be called before execute(), since onPreExecute reads it.
	 */
	public void setShowProgressDialog(boolean showProgressDialog) {
		this.showProgressDialog = showProgressDialog;
	}
	
	public void setTextViewCode(TextView tv){
		this.textViewCode = tv;
	}
	
	public String getTarget_code() {
		return target_code;
	}

	/**
	 * Code sent by task 31 and stored as target_code on success.
	 */
	public void setTarget_code(String target_code) {
		this.target_code = target_code;
	}
	
	public String getSecurityToken() {
		return securityToken;
	}

	/**
	 * Overrides the token taken from the camera activity.
	 */
	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}
	
	/**
	 * Must be called before execute(); it replaces the URL set in the constructor, and chained
	 * tasks copy the caller's URL this way.
	 */
	public void setServerURL(String server_url) {
		this.urlServer = server_url;
	}

}
