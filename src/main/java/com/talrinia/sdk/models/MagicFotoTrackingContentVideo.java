/*
 * Wraps a tracked video content from the base SDK class, keeping a playing flag in step with
 * playback and passing tracking-loss and end-of-playback events to one optional listener. play()
 * sets the flag to true. pause(), stop(), a tracking loss and the end of playback set it to false,
 * each after calling the superclass. The trackingLost flag is cleared by trackingStarted() and set
 * on the first trackingLost(). Because of this, repeated loss callbacks between two starts notify
 * the listener only once.
 */
package com.talrinia.sdk.models;

import com.daltenix.DalteNixContentVideo;
import com.daltenix.CraftARSDKException;

import org.json.JSONObject;

public class MagicFotoTrackingContentVideo extends DalteNixContentVideo {

    /**
     * True if the video is playing.
     */
    private boolean play;

    /**
     * Set on the first tracking loss and cleared when tracking starts again; it keeps the listener
     * from getting duplicate tackingLost calls.
     */
    private boolean trackingLost;

    public interface OnVideoChangeState {
        public void tackingLost();

        public void playbackFinished();
    }

    private OnVideoChangeState onVideoChangeState;

    public MagicFotoTrackingContentVideo(JSONObject data) throws CraftARSDKException {
        super(data);
    }

    public boolean isPlay() {
        return play;
    }

    /**
     * mVideoUri is inherited from the base content class.
     */
    public String getVideoUri() {
        return this.mVideoUri;
    }

    private void setPlay(boolean play) {
        this.play = play;
    }

    public OnVideoChangeState getOnVideoChangeState() {
        return onVideoChangeState;
    }

    public void setOnVideoChangeState(OnVideoChangeState onVideoChangeState) {
        this.onVideoChangeState = onVideoChangeState;
    }

    @Override
    public void pause() {
        super.pause();

        // Set play false
        setPlay(false);
    }

    @Override
    public void play() {
        super.play();

        // Set play true
        setPlay(true);
    }

    @Override
    public void stop() {
        super.stop();

        // Set play false
        setPlay(false);
    }

    @Override
    protected void trackingStarted() {
        super.trackingStarted();

        this.trackingLost = false;
    }

    @Override
    protected void trackingLost() {
        super.trackingLost();
        if (!trackingLost) {
            this.trackingLost = true;
            // Set play false
            setPlay(false);

            // Notify the listener only once per lost tracking
            if (onVideoChangeState != null) {
                onVideoChangeState.tackingLost();
            }
        }

    }

    @Override
    protected void playbackFinished() {
        super.playbackFinished();

        // Set play false
        setPlay(false);

        // Unlike tracking loss, this is not deduplicated, so the listener hears about every
        // finished playback.
        if (onVideoChangeState != null) {
            onVideoChangeState.playbackFinished();
        }
    }

}
