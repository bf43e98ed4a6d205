// Stand-in for the AR SDK's AR video content: it counts the time played instead of showing it.
package com.daltenix;

import android.os.SystemClock;

import org.json.JSONObject;

public class DalteNixContentVideo extends DalteNixContent {

    public String mVideoUri;
    private long playedMs;
    private long playingSince = -1;

    public DalteNixContentVideo(JSONObject json) throws CraftARSDKException {
        super(json, 1);
        if (!json.has("video_url")) {
            throw new CraftARSDKException("Video content without video_url");
        }
        mVideoUri = json.optString("video_url");
    }

    public void play() {
        if (playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        if (playingSince >= 0) {
            playedMs += SystemClock.uptimeMillis() - playingSince;
            playingSince = -1;
        }
    }

    public void stop() {
        playingSince = -1;
        playedMs = 0;
    }

    /** Milliseconds played so far. */
    public int getPositionMS() {
        // Unlike real playback, the position grows for as long as play lasts, because there is no
        // video length to stop at.
        return (int) (playedMs + (playingSince >= 0 ? SystemClock.uptimeMillis() - playingSince : 0));
    }

    public void onDestroyedForOrientationChange() {
        stop();
    }

    @Override
    protected void trackingStarted() {
        play();
    }

    @Override
    protected void trackingLost() {
        pause();
    }

    protected void playbackFinished() {
    }
}
