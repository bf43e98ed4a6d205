/*
 * Plays one video full screen in a VideoView and starts it from a given position. The source comes
 * from the intent: a "vidUrl" string, or a "vidUrlUri" Uri when that string is present but empty.
 * The start position comes from the VIDEO_SEEK_TO extra. When the screen is recreated, the "pos"
 * value saved in onSaveInstanceState replaces it. Playback begins in the prepared callback, and
 * canStart lets onResume restart it afterwards. Pressing back or the close button pauses and
 * suspends the video and sets the "fullscreen_mode_launched" preference to false.
 */
package com.talrinia.sdk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talrinia.sdk.utils.ELog;

public class FullScreenVideo extends Activity {
	VideoView mVideoView;
	public static final String VIDEO_SEEK_TO = "mVidefoSeekTo";
	/**
	 * This is the position in milliseconds that is passed to seekTo once the video is prepared. A
	 * value of 0 plays from the start.
	 */
	private int mSeek = 0;
	Activity activity;
	
	/**
	 * Stays false until the first prepared callback starts playback. Until then, onResume does not
	 * call start.
	 */
	private boolean canStart = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate starts a recreated screen from this position instead of the intent extra.
		super.onSaveInstanceState(outState);
		outState.putInt("pos", mVideoView.getCurrentPosition());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_vid_new);
		activity = this;
		
		Uri vidUri = null;
		Bundle extras = getIntent().getExtras();
		String vidUrl = "";

		if (extras != null) {
			vidUrl = extras.getString("vidUrl");
		}

		if(vidUrl != null && !vidUrl.isEmpty()){
			// Clean vid url.
			if(vidUrl.contains("java.lang.IllegalStateException")){
				vidUrl = vidUrl.replace("java.lang.IllegalStateException","");
			}
		}

		// The Uri extra is read only when the string extra is present but empty. If the string is
		// missing, getString returns null and vidUri stays null.
		if(vidUrl != null && vidUrl.isEmpty()){
			if (extras != null) {
				vidUri = (Uri) extras.get("vidUrlUri");
			}
		}

		if (extras != null) {
			mSeek = extras.getInt(VIDEO_SEEK_TO);
		}
		// A recreated screen uses the saved position. It falls back to the extra's value when
		// "pos" is absent.
		if (savedInstanceState != null) {
			mSeek = savedInstanceState.getInt("pos", mSeek);
		}

		mVideoView = (VideoView) findViewById(R.id.myVideoView);
		
		ImageButton button = (ImageButton)findViewById(R.id.imageButtonClose);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.onBackPressed();	
			}
		});
		
		ImageButton button2 = (ImageButton)findViewById(R.id.imageButtonShare);
		button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		button2.setVisibility(View.GONE);
		
		// A non-empty string URL takes priority over the Uri extra. With neither, no video URI is
		// set on the view.
		if(vidUrl != null && !vidUrl.isEmpty()){
			Uri parsedVidUrl = Uri.parse(vidUrl);
			mVideoView.setVideoURI(parsedVidUrl);
			ELog.d("EMOTIONSAPP","Video is from String parsed to URI");
		}else{
			if(vidUri != null){
				mVideoView.setVideoURI(vidUri);
				ELog.d("EMOTIONSAPP","Video is from URI");
			}
		}
		
		mVideoView.requestFocus();

		MediaController mController = new MediaController(this);
		mController.setAnchorView(mVideoView);

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Seeks only when the view reports that forward seeking is possible. Otherwise
				// playback starts at the beginning.
				if (mVideoView.canSeekForward()) {
					Log.d("com.cb.emotions", "Seeking video to: " + mSeek);
					mVideoView.seekTo(mSeek);
				}

				// This callback starts playback only on its first run. Later restarts come from
				// onResume.
				if (!canStart) {
					mVideoView.start();
					Log.d("com.cb.emotions","Video position is: "+ mVideoView.getCurrentPosition());
					canStart = true;
				}
			}
		});
	}
	
	public void destroyVideo(){
		// Exceptions are swallowed so that onBackPressed still reaches the preference write and
		// super.onBackPressed.
		try{
			mVideoView.pause();
			mVideoView.suspend();
		}catch(Exception e){}
	}
	
	@Override
	public void onBackPressed() {
		destroyVideo();
		// commit writes synchronously, so the flag is stored before the activity finishes.
		EmotionsARCamera.getSharedPreferences(this).edit().putBoolean("fullscreen_mode_launched", false).commit();
		EmotionsARCamera.getSharedPreferences(this).edit().commit();
		super.onBackPressed();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(canStart){
			mVideoView.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
