/*
 * Uploads a local video file to the server as a multipart POST on a background thread, then on the
 * UI thread records the result. The constructor takes the upload URL and security token from the
 * activity when it is the camera screen. sendFileToServer sends a random file name, the token, the
 * user email, the permalink and the file bytes. It reads "secure_code" and "vid_url" from the JSON
 * reply only when "error" parses to 0. onPostExecute stores a new Multicontent with those values
 * in the database and shows the code in a toast; otherwise it shows a failure toast.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.models.Multicontent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AsynkTaskConnectServer extends AsyncTask<Integer, Integer, Integer> 
{
    public String tag = "com.cb.emotions";
    public String filePath;
    public String permalink;
    public String fileName;
	FileInputStream inputStream = null;
    String Tag = "EMOTIONSAPP";
    /**
     * Used as is unless the constructor finds the camera activity and replaces it.
     */
    String secCode = "YOUR_SECURITY_TOKEN";
    String urlServer = "https://uploads.example/upload_video_multi_content";
    String separator = "--";
    /**
     * Written in the background by sendFileToServer and read in onPostExecute. AsyncTask makes the
     * background writes visible to the UI-thread callback.
     */
    String server_code_response;
    String serverResponse;
    String server_video_url = "";
    public String userEmail;
    
    Activity activity;
	DbHandler dbHandler;
    
    public AsynkTaskConnectServer(Activity activity, String filePath, String permalink, String userEmail){
    	this.activity = activity;
    	this.filePath = filePath;
    	this.permalink = permalink;
        this.userEmail = userEmail;
        // getLocalClassName gives the class name relative to the app package. Any name containing
        // this text is cast to EmotionsARCamera.
        if(activity.getLocalClassName().contains("EmotionsARCamera")){
            secCode = ((EmotionsARCamera)activity).getCurrentSecurityToken();
            urlServer = ((EmotionsARCamera)activity).server_url + "upload_video_multi_content";
        }
        dbHandler = new DbHandler(activity);
    }
	
	@Override
	protected Integer doInBackground(Integer... params) {
		// The result is not used; completion is signalled through the fields that onPostExecute
		// reads.
		sendFileToServer();
		return null;
	}
	
    @Override
    protected void onPostExecute(Integer integer) {
    	// Null means no reply, a non-zero error or a parse failure. Empty means the reply lacked
    	// "secure_code". Both lead to the failure toast.
    	if (server_code_response != null && !server_code_response.isEmpty()){
        	Multicontent multi = new Multicontent(permalink, server_code_response);
        	multi.setVid_path_server(server_video_url);
        	ELog.d(tag, "Multicontent added to DB");
        	dbHandler.addMulticontent(multi);
        	UtilMethods.showCustomToast("Your code is: "+ server_code_response, activity);
    	}else{
    		UtilMethods.showCustomToast("Something went wrong uploading video", activity);
    	}
    	super.onPostExecute(integer);
    }
    
    
	public String sendFileToServer(){
		// nextInt(100000) yields 0 to 99999, e.g. 4821. That is sent as the "fileName" part, and
		// the upload is named "4821.mp4".
		String fileName = "" + String.valueOf(new Random().nextInt(100000));
		Log.e(Tag,"file location: "+filePath);
		        try
		        {
		            Log.e(Tag,"Starting Http File Sending to URL");
		            Log.e(Tag,"permalink: "+permalink);
		 
		            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		            
		            multipartEntity.addPart("fileName", new StringBody(fileName));
		            multipartEntity.addPart("securityToken", new StringBody(secCode));
		            multipartEntity.addPart("userEmail", new StringBody(userEmail));
		            multipartEntity.addPart("permalink", new StringBody(permalink));
		            
		            File file = new File(filePath);
		            ELog.d(tag, "File to upload length: " + file.length());

		            // The whole file is read into memory, with the buffer sized from file.length()
		            // cast to int.
		            byte[] bFile = new byte[(int) file.length()];
		            inputStream = new FileInputStream(file);
		            inputStream.read(bFile);
		            inputStream.close();
		            
		            multipartEntity.addPart("uploadedFile", new ByteArrayBody(bFile, fileName + ".mp4"));
		            
		            HttpPost request = new HttpPost(urlServer);
		            request.setEntity(multipartEntity);

		            // Execute HTTP Post Request
		            DefaultHttpClient httpClient = new DefaultHttpClient();
		            HttpResponse response = httpClient.execute(request);
		 
		            if(response != null)
		            {
		                response.getStatusLine();
		                serverResponse = EntityUtils.toString(response.getEntity());
		                // The connection manager is shut down only on this path; the error paths
		                // below skip it.
		                httpClient.getConnectionManager().shutdown();
		                
		                //Parse JSON
		                try{
		                    JSONObject jsonResponse = new JSONObject(serverResponse);
		                    String error = jsonResponse.optString("error");
		                    // optString gives "" when "error" is absent, and parseInt("") throws.
		                    // The catch below handles that, so the code stays null.
		                    if (error != null && Integer.parseInt(error)==0)
		                    {
		                        // optString returns "" rather than null for a missing key, which
		                        // onPostExecute's isEmpty check treats as failure.
		                        this.server_code_response = jsonResponse.optString("secure_code");
		                        this.server_video_url = jsonResponse.optString("vid_url");
		                        ELog.d(Tag, "Server code response is:" + server_code_response);
		                    }
		                }catch(Exception e){
		                	Log.e(tag, "Error parsing response from server");
		                }
		            }
		 
		        } catch(MalformedURLException ex){
		            Log.e(Tag, "URL error: " + ex.getMessage(), ex);
		        } catch(IOException ioe){
		            Log.e(Tag, "IO error: " + ioe.getMessage(), ioe);
		        }
		        // Always returns null; the outcome is read from server_code_response.
		        return null;
		    }
}
