/*
 * Drives content creation through the camera's chooser dialogs and onActivityResult. Robolectric
 * shadows play the part of the gallery and camera apps that would return the pictures and videos.
 * A picked or taken picture is uploaded first, then a recorded or picked video. Afterwards,
 * showing the picture to DalteNixCamera proves that recognition plays the uploaded video. Steps
 * pass values through the camera's shared preferences: currentCreationPerma, current_video_code,
 * lastVideoUrl and uploadVideo. copy places seed files in AsynkTaskDownloadFile.pathToDir, and
 * download reads uploaded videos back from their server URL so their bytes can be compared.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.daltenix.DalteNixCamera;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.AsynkTaskDownloadFile;
import com.talrinia.sdk.utils.AsynkTasksManager;
import com.talrinia.sdk.utils.CustomDialogs;
import com.talrinia.sdk.utils.DbHandler;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CreateContentTest extends ServerTest {

    @Test
    public void createsSecureContentFromAPickedPictureAndItsRecordedVideo() throws Exception {
        EmotionsARCamera camera = openCamera(null);
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        DbHandler db = new DbHandler(camera);
        // The copy gives the picked file a known path that is later compared with the emotion's
        // stored image path.
        File picked = copy("plain.png", "picked.png");

        // Action 4's first button starts an activity for result, and the picked file's Uri is
        // returned in the result's data.
        choose(camera, sp, 4, R.id.custom_dialog_action1);
        IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload and its database writes run in the background, so the test waits for the
        // first multicontent row.
        idleUntil(() -> !db.getAllMulticontents().isEmpty());

        Multicontent multi = db.getAllMulticontents().get(0);
        EmotionLocal emotion = db.findEmotion(multi.getPermalink());
        // The new emotion is linked to its multicontent through the video permalink, as in the
        // search test.
        assertEquals(multi.getVidPermalink(), emotion.getMulticontentCode());
        assertEquals(picked.getPath(), emotion.getImg_path_local());
        // The new code is saved as current_video_code, which the video upload later in this test
        // relies on.
        assertEquals(multi.getCode(), sp.getString("current_video_code", ""));
        assertFalse(multi.getCode().isEmpty());

        // Action 5's first button launches ACTION_VIDEO_CAPTURE after storing the output path in
        // lastVideoUrl. The test writes the recorded bytes to that path before returning
        // RESULT_OK.
        choose(camera, sp, 5, R.id.custom_dialog_action1);
        IntentForResult record = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        Files.write(new File(sp.getString("lastVideoUrl", "")).toPath(), picture("multi.mp4"));
        // An empty Intent is enough because the video is read from the stored path, not from the
        // result data.
        shadowOf(camera).receiveResult(record.intent, Activity.RESULT_OK, new Intent());
        // A non-empty server video path marks the end of the upload.
        idleUntil(() -> !db.findMulticontentbyPermaVid(multi.getVidPermalink()).getVid_path_server().isEmpty());
        assertEquals(camera.getString(R.string.video_uploaded), ShadowToast.getTextOfLatestToast());

        // The server keeps the picture: the camera recognizes it and plays the video of its code.
        DalteNixCamera.showPicture(picture("plain.png"));
        idleUntil(() -> camera.last_video_ref != null);
        String video = db.findMulticontentbyPermaVid(multi.getVidPermalink()).getVid_path_server();
        assertEquals(video, camera.last_video_ref.mVideoUri);
        // The video served at that URL must be byte-identical to the file that was recorded.
        assertArrayEquals(picture("multi.mp4"), download(video));
    }

    @Test
    public void openCollectionUploadsThePictureOfTheBlankEmotionThenThePickedVideo() throws Exception {
        EmotionsARCamera camera = openCamera(null);
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        // Unlocking the collection switches the camera to the open-collection flow that this test
        // covers.
        sp.edit().putBoolean("locked_collection", false).commit();
        DbHandler db = new DbHandler(camera);
        // finish blocks on the task's result and idles the looper, after which
        // currentCreationPerma must hold the blank emotion's permalink.
        AsynkTasksManager blank = new AsynkTasksManager(camera, 2);
        blank.execute();
        finish(blank);
        String permalink = sp.getString("currentCreationPerma", "");
        assertFalse(permalink.isEmpty());
        File picked = copy("links.png", "picked.png");

        // The pick result is delivered by calling onActivityResult directly, with no started
        // activity to answer.
        camera.onActivityResult(EmotionsARCamera.IMAGE_PICK_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> db.findEmotion(permalink) != null);
        assertEquals(picked.getPath(), db.findEmotion(permalink).getImg_path_local());
        // The uploaded picture is filed under the blank emotion's permalink.
        assertEquals(permalink, server.lastFields("api_mobilev1/uploadImage").get("permalink"));

        // The upload opens the video chooser (action 5); pick a video from the gallery.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        // The second button picks a video from the gallery rather than recording one, as the
        // request code below confirms.
        chooser.findViewById(R.id.custom_dialog_action2).performClick();
        IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(EmotionsARCamera.VIDEO_PICK_REQUEST_CODE, pick.requestCode);
        File video = copy("links.mp4", "picked.mp4");
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // finalizeImage is the last request of the flow, so waiting on it also covers the video
        // upload.
        idleUntil(() -> server.lastFields("api_mobilev1/finalizeImage") != null);

        assertEquals(permalink, server.lastFields("api_mobilev1/uploadVideo").get("permalink"));
        assertEquals(permalink, server.lastFields("api_mobilev1/finalizeImage").get("permalink"));
        EmotionLocal emotion = db.findEmotion(permalink);
        assertEquals(video.getPath(), emotion.getVid_path_local());
        assertArrayEquals(picture("links.mp4"), download(emotion.getVid_path_server()));
        // The "x" default tells a cleared value, the empty string, apart from a missing key.
        assertEquals("", sp.getString("currentCreationPerma", "x"));

        DalteNixCamera.showPicture(picture("links.png"));
        idleUntil(() -> camera.last_video_ref != null);
        assertEquals(emotion.getVid_path_server(), camera.last_video_ref.mVideoUri);
    }

    @Test
    public void otherPictureRequestsRecognizeUploadOrTakeAPicture() throws Exception {
        EmotionsARCamera camera = openCamera(null);
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        sp.edit().putBoolean("locked_collection", false).commit();
        DbHandler db = new DbHandler(camera);
        // Three arbitrary bytes make a file that matches no picture the server knows.
        File unknown = new File(AsynkTaskDownloadFile.pathToDir, "unknown.png");
        Files.write(unknown.toPath(), new byte[] {1, 2, 3});
        Intent data = new Intent().setData(Uri.fromFile(unknown));

        // A cancelled pick must start nothing. Together with the recognize request below, it
        // leaves uploadImage unrequested.
        camera.onActivityResult(EmotionsARCamera.IMAGE_PICK_REQUEST_CODE, Activity.RESULT_CANCELED, data);
        // The recognize request only searches, so an unknown picture ends in a toast instead of an
        // upload.
        camera.onActivityResult(EmotionsARCamera.IMAGE_PICK_RECOGNIZE_REQUEST_CODE, Activity.RESULT_OK, data);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Image not recognized", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastFields("api_mobilev1/uploadImage"));

        // 1054 uploads a secure picture even for an open collection.
        camera.onActivityResult(EmotionsARCamera.IMAGE_PICK_UPLOADSAFE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(copy("full.png", "safe.png"))));
        idleUntil(() -> !db.getAllMulticontents().isEmpty());
        String permalink = db.getAllMulticontents().get(0).getPermalink();
        // The secure upload sets currentCreationPerma as well, and the taken picture below is
        // uploaded under that same permalink.
        assertEquals(permalink, sp.getString("currentCreationPerma", ""));

        // A taken picture comes back without data: the file the camera was told to write is uploaded.
        choose(camera, sp, 4, R.id.custom_dialog_action2);
        // The take-picture intent carries an EXTRA_OUTPUT Uri, and the test writes the picture
        // bytes to that file.
        IntentForResult take = shadowOf(camera).getNextStartedActivityForResult();
        Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), picture("browser.png"));
        // The null data reproduces a camera app that returns nothing, which forces the output file
        // to be read.
        shadowOf(camera).receiveResult(take.intent, Activity.RESULT_OK, null);
        idleUntil(() -> server.lastFields("api_mobilev1/uploadImage") != null);
        assertEquals(permalink, server.lastFields("api_mobilev1/uploadImage").get("permalink"));
    }

    @Test
    public void aVideoRecordedOfflineIsUploadedAtTheNextStart() throws Exception {
        EmotionsARCamera camera = openCamera(null);
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        // Presetting both codes lets the deferred upload run without creating content first. The
        // config code reappears as the config_code field.
        sp.edit().putString("current_video_code", "ABC123").putString("current_config_code", "CFG123").commit();
        ConnectivityManager cm = (ConnectivityManager) camera.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline. The saved info restores the
        // connection later.
        shadowOf(cm).setActiveNetworkInfo(null);

        choose(camera, sp, 5, R.id.custom_dialog_action1);
        IntentForResult record = shadowOf(camera).getNextStartedActivityForResult();
        File recorded = new File(sp.getString("lastVideoUrl", ""));
        Files.write(recorded.toPath(), picture("full.mp4"));
        shadowOf(camera).receiveResult(record.intent, Activity.RESULT_OK, new Intent());
        // A single idle suffices here: offline, the upload is only flagged in uploadVideo and no
        // request is sent.
        idle();
        assertTrue(sp.getBoolean("uploadVideo", false));
        assertNull(server.lastFields("api_mobilev1/uploadSecureVideo"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Opening a second camera runs the start-up check that uploads the flagged video.
        EmotionsARCamera next = openCamera(null);
        idleUntil(() -> next.getString(R.string.video_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        // The "true" default shows that the flag was actually cleared to false, not merely left
        // unset.
        assertFalse(sp.getBoolean("uploadVideo", true));
        assertEquals("CFG123", server.lastFields("api_mobilev1/uploadSecureVideo").get("config_code"));
        Multicontent multi = new DbHandler(next).getAllMulticontents().get(0);
        assertEquals(recorded.getPath(), multi.getVid_path_local());
        assertArrayEquals(picture("full.mp4"), download(multi.getVid_path_server()));
    }

    /**
     * Shows the chooser dialog for the given action and clicks one button. This relies on that
     * dialog being the latest one shown.
     */
    private static void choose(Activity activity, SharedPreferences sp, int action, int button) {
        CustomDialogs.createDialogChooseAction(activity, sp, action);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /**
     * Writes a seed file's bytes under a new name in the download directory and returns the file.
     */
    private static File copy(String seed, String name) throws Exception {
        File file = new File(AsynkTaskDownloadFile.pathToDir, name);
        Files.write(file.toPath(), picture(seed));
        return file;
    }

    /**
     * Reads the whole body served at the URL. The try-with-resources closes the stream even when
     * reading fails.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
