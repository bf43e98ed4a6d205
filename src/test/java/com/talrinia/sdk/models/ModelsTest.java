/*
 * Unit tests for the model classes and SessionManagement, using Robolectric where a Context or
 * database is needed. Each test builds models straight from JSON strings or setters. The tests
 * check JSON parsing, equality, date arithmetic, play and login flags, and the files and rows the
 * models touch through DbHandler and SharedPreferences.
 */
package com.talrinia.sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.SessionManagement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void emotionParsesTheServerJsonAndEqualsById() throws Exception {
        // The JSON has a null name and string flags. The asserts expect an empty name, true for
        // multicontent "1", the raw string "1" from isSaveLocal, and the int 1 for multivideo.
        Emotion emotion = new Emotion(new JSONObject("{\"eMotionId\":\"em-multi\",\"name\":null,\"multicontent\":\"1\","
                + "\"local_save\":\"1\",\"multivideo\":\"1\",\"rotation\":true,\"video_wrap_mode\":\"scale_fill\"}"));
        assertTrue(emotion.isMulticontent());
        assertEquals("1", emotion.isSaveLocal());
        assertEquals(1, emotion.getMultivideo());
        assertTrue(emotion.isRotate());
        assertEquals("", emotion.getmName());
        // With local_save absent, isSaveLocal() gives "". A multicontent value of "0" reads as
        // false.
        Emotion plain = new Emotion(new JSONObject("{\"eMotionId\":\"em-plain\",\"multicontent\":\"0\"}"));
        assertFalse(plain.isMulticontent());
        assertEquals("", plain.isSaveLocal());

        // Equality and hashCode follow eMotionId only. A different name still compares equal,
        // while a String holding the same id does not.
        Emotion same = new Emotion(new JSONObject("{\"eMotionId\":\"em-multi\",\"name\":\"Other\"}"));
        assertEquals(emotion, same);
        assertEquals(emotion.hashCode(), same.hashCode());
        assertNotEquals(emotion, plain);
        assertNotEquals(emotion, "em-multi");
    }

    @Test
    public void magicFotoConvertsDatesAndCountsWholeDaysLeft() throws Exception {
        // Dates come in as yyyyMMddHHmmss and are returned as dd/MM/yyyy HH:mm.
        MagicFoto foto = new MagicFoto(new JSONObject("{\"createdAt\":\"20240101120000\",\"expirationDate\":\"20240111000000\"}"));
        assertEquals("01/01/2024 12:00", foto.getmCreateAt());
        assertEquals("11/01/2024 00:00", foto.getmExpirationDate());
        // From 01/01 12:00 to 11/01 00:00 is 9.5 days, which counts as 9 whole days.
        assertEquals("9", foto.getLeftDays());
        // An empty expiration date gives "0" rather than an error.
        foto.setmExpirationDate("");
        assertEquals("0", foto.getLeftDays());
    }

    @Test
    public void userDataCopiesTheProfileAndTheWebCredentials() throws Exception {
        UserData user = new UserData();
        user.setEmail("owner@example.com");
        user.setPassword("owner-pass");
        // The profile is copied from user, and the web credentials come from web_user and
        // web_password in the JSON. The owner's password is not carried over, and a missing
        // web_password leaves that field null.
        UserData copy = new UserData(user, new JSONObject("{\"web_user\":\"ann\",\"web_password\":\"secret\"}"));
        assertEquals("owner@example.com", copy.getEmail());
        assertEquals("ann", copy.getEUsername());
        assertEquals("secret", copy.getEPassword());
        assertNull(copy.getPassword());
        copy = new UserData(user, new JSONObject("{\"web_user\":\"ann\"}"));
        assertEquals("owner@example.com", copy.getEmail());
        assertNull(copy.getEPassword());
    }

    @Test
    public void trackingVideoKeepsItsPlayFlagAndTellsTrackingLostOnce() throws Exception {
        MagicFotoTrackingContentVideo video = new MagicFotoTrackingContentVideo(new JSONObject("{\"video_url\":\"v.mp4\"}"));
        List<String> told = new ArrayList<>();
        video.setOnVideoChangeState(new MagicFotoTrackingContentVideo.OnVideoChangeState() {
            public void tackingLost() {
                told.add("lost");
            }

            public void playbackFinished() {
                told.add("finished");
            }
        });
        // trackingStarted sets the play flag. The first trackingLost clears it and calls
        // tackingLost. A second trackingLost in a row calls nothing, so "lost" is reported once
        // per tracking session.
        video.trackingStarted();
        assertTrue(video.isPlay());
        video.trackingLost();
        video.trackingLost();
        assertFalse(video.isPlay());
        // A new tracking session re-arms the notice, which gives the second "lost".
        video.trackingStarted();
        video.trackingLost();
        // play and pause change the flag without notifying the listener. playbackFinished clears
        // the flag and produces the last entry, "finished".
        video.play();
        assertTrue(video.isPlay());
        video.pause();
        assertFalse(video.isPlay());
        video.play();
        video.playbackFinished();
        assertFalse(video.isPlay());
        assertEquals(List.of("lost", "lost", "finished"), told);
    }

    @Test
    public void emotionLocalRecognitionFilesAndMulticontent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DbHandler db = new DbHandler(activity);
        EmotionLocal emotion = new EmotionLocal("em-multi");
        // Each saveRecognition adds one recognition, while viewed stays 1. last_seen_at becomes a
        // yyyy-MM-dd HH:mm:ss stamp, which is 19 characters long.
        emotion.saveRecognition();
        emotion.saveRecognition();
        assertEquals(2, emotion.getNumRecognitions());
        assertEquals(1, emotion.getViewed());
        assertTrue(emotion.getLast_seen_at().matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        Multicontent multi = new Multicontent("em-multi", "ABC123");
        multi.setVidPermalink("vid-multi-1");
        multi.saveRecognition();
        assertEquals(1, multi.getViewed());
        assertEquals(19, multi.getLast_seen_at().length());
        multi.setIsVisible(false);
        assertFalse(multi.isVisible());
        db.addMulticontent(multi);

        emotion.setMulticontentCode("ABC123");
        // While the multicontent flag is 0, getCurrentMulticontent returns null even though a row
        // with code ABC123 is stored. After the flag is set to 1, that row is found.
        assertNull(emotion.getCurrentMulticontent(activity));
        emotion.setIsMulticontent(1);
        assertEquals("vid-multi-1", emotion.getCurrentMulticontent(activity).getVidPermalink());

        File image = new File(activity.getFilesDir(), "em-multi.png");
        File video = new File(activity.getFilesDir(), "em-multi.mov");
        assertTrue(image.createNewFile() && video.createNewFile());
        emotion.setImg_path_local(image.getPath());
        emotion.setVid_path_local(video.getPath());
        // The .mov file is renamed to the permalink followed by digits and .mp4, so the old name
        // no longer exists.
        emotion.renameOldVideo();
        assertFalse(video.exists());
        assertEquals(1, activity.getFilesDir().list((dir, name) -> name.matches("em-multi\\d+\\.mp4")).length);

        // A fresh .mov is created so that removeFiles has both an image and a video to delete.
        // removeFiles must also remove the stored row.
        assertTrue(video.createNewFile());
        db.addEmotion(emotion);
        EmotionLocal stored = db.findEmotion("em-multi");
        assertTrue(stored.removeFiles(activity));
        assertFalse(image.exists() || video.exists());
        assertNull(db.findEmotion("em-multi"));
    }

    @Test
    public void sessionKeepsTheLoginAndFlagsUntilLogout() {
        // The activity is only built, not set up, because SessionManagement needs nothing more
        // than a Context.
        Context context = Robolectric.buildActivity(Activity.class).get();
        SessionManagement session = new SessionManagement(context);
        session.createLoginSession("owner@example.com", "Ann", "Lee", "1990-01-01", SessionManagement.FEMALE, "android");
        session.setLoggedInFacebook();
        session.setTrackingStarted();
        session.storeUrlList(List.of(new Pair<>("http://127.0.0.1/files/plain.png", "2024-01-01")));

        // A second instance on the same Context sees everything the first one stored, so the
        // values live in SharedPreferences rather than in the instance.
        SessionManagement again = new SessionManagement(context);
        assertTrue(again.isLoggedIn());
        assertEquals("owner@example.com", again.getUserDetails().get(SessionManagement.KEY_EMAIL));
        assertTrue(again.isLoggedInFacebook());
        assertFalse(again.isLoggedInGoogle());
        assertTrue(again.isTracking());
        SharedPreferences pref = context.getSharedPreferences(SessionManagement.PREF_NAME, Context.MODE_PRIVATE);
        assertTrue(pref.getString("UrlAndDateList", "").contains("http://127.0.0.1/files/plain.png"));
        // Ending tracking through one instance is seen by the other one at once.
        session.setTrackingEnded();
        assertFalse(again.isTracking());

        // logoutUser clears the login, the social-login flags, the stored URL list and the e-mail.
        session.logoutUser();
        assertFalse(again.isLoggedIn() || again.isLoggedInFacebook() || pref.contains("UrlAndDateList"));
        assertNull(again.getUserDetails().get(SessionManagement.KEY_EMAIL));
    }
}
