/*
 * Tests the dialogs that CustomDialogs builds on a camera opened through ServerTest. It checks the
 * labels each action shows, the intents and request codes their buttons start, the preference
 * flags they set, and the ask-code dialog's checks and server call. choose opens the chooser for
 * an action number and returns the latest dialog, and assertLabels compares the button texts.
 * checkIdentifierCode runs AsynkTasksManager task 31 for a code and returns the toast that is left
 * afterwards.
 */
package com.talrinia.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltenix.CraftARSDK;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;
import com.talrinia.sdk.ServerTest;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends ServerTest {

    /**
     * The chooser's three buttons, named by their position.
     */
    private static final int LEFT = R.id.custom_dialog_action1;
    private static final int RIGHT = R.id.custom_dialog_action2;
    private static final int THIRD = R.id.custom_dialog_action3;

    private EmotionsARCamera camera;
    private SharedPreferences sp;
    private DbHandler db;

    @Before
    public void open() throws Exception {
        camera = openCamera(null);
        sp = EmotionsARCamera.getSharedPreferences(camera);
        db = new DbHandler(camera);
    }

    @Test
    public void changesTheCodeOfAContentThroughTheAskCodeDialog() throws Exception {
        Multicontent multi = new Multicontent("em-multi", "ABC123");
        multi.setVidPermalink("vid-multi-1");
        db.addMulticontent(multi);
        // Action 7 works on the content whose video permalink is stored under edit_code_vid_perma,
        // so both the row and this key must exist before the dialog opens.
        sp.edit().putString("edit_code_vid_perma", "vid-multi-1").commit();

        Dialog change = choose(7);
        assertLabels(change, R.string.change_video, R.string.change_code);
        // The right button opens the ask-code dialog, which becomes the latest dialog.
        change.findViewById(RIGHT).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editTextCode)).setText("NEW42");
        ask.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(ask.isShowing());
        // The change completes asynchronously, so the looper is idled until a toast appears, and
        // the stored code is checked only then.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("NEW42", db.findMulticontentbyPermaVid("vid-multi-1").getCode());
        assertEquals(camera.getString(R.string.code_changed), ShadowToast.getTextOfLatestToast());

        // After the change, the old code no longer finds the content, while the new code does.
        assertEquals(camera.getString(R.string.not_found), checkIdentifierCode("ABC123"));
        assertEquals(camera.getString(R.string.target_set), checkIdentifierCode("NEW42"));
    }

    @Test
    public void askCodeDialogRefusesShortOrNonAlphanumericCodes() throws Exception {
        CustomDialogs.createAskCodeDialog(camera, 1, null);
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText code = ask.findViewById(R.id.editTextCode);
        assertEquals(camera.getString(R.string.add_code), code.getHint().toString());
        for (String refused : new String[] {"A", "AB-12"}) {
            // The toast is cleared before each attempt, so the check sees only the toast from this
            // click.
            ShadowToast.reset();
            code.setText(refused);
            ask.findViewById(R.id.dialogButtonOK).performClick();
            idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Only letters and numbers"));
            assertTrue(ask.isShowing());
        }
        // Neither refused code led to a request to change the code on the server.
        assertNull(server.lastFields("api_mobilev1/changeVideoCode"));
    }

    @Test
    public void chooseActionLabelsAndTheIntentsItsButtonsStart() throws Exception {
        // assertLabels also checks that the third button is hidden when only two labels are given.
        assertLabels(choose(1), R.string.signup, R.string.login, R.string.forgot_your_password);
        assertLabels(choose(2), R.string.add_content, R.string.add_code);

        // Action 3 keeps the current emotion's local picture for the video to come.
        EmotionLocal current = new EmotionLocal("em-plain");
        current.setImg_path_local("/pictures/plain.png");
        db.addEmotion(current);
        camera.setCurrentEmotion(current);
        // Each pair is an action and a button. By index, it matches the intent action and the
        // request code that the click must start.
        int[][] clicks = {{3, LEFT}, {3, RIGHT}, {4, LEFT}, {4, RIGHT}};
        String[] actions = {MediaStore.ACTION_VIDEO_CAPTURE, Intent.ACTION_GET_CONTENT,
                Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE};
        int[] requests = {EmotionsARCamera.VIDEO_CAPTURE_REQUEST_CODE, EmotionsARCamera.VIDEO_PICK_REQUEST_CODE,
                EmotionsARCamera.IMAGE_PICK_REQUEST_CODE, EmotionsARCamera.IMAGE_CAPTURE_REQUEST_CODE};
        for (int i = 0; i < clicks.length; i++) {
            Dialog dialog = choose(clicks[i][0]);
            dialog.findViewById(clicks[i][1]).performClick();
            assertFalse(dialog.isShowing());
            // Each click must start one activity for result, taken from the camera's queue in
            // order.
            IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
            assertEquals(actions[i], started.intent.getAction());
            assertEquals(requests[i], started.requestCode);
            // For video capture, the output URI is the path saved as lastVideoUrl, and the current
            // emotion's local picture is kept under pic_file_url.
            if (i == 0) {
                Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                assertEquals(sp.getString("lastVideoUrl", ""), output.getPath());
                assertEquals("/pictures/plain.png", sp.getString("pic_file_url", ""));
            }
        }
    }

    @Test
    public void nestedChoicesSetTheirFlags() throws Exception {
        Dialog photo = choose(4);
        assertLabels(photo, R.string.choose_photo_gallery, R.string.take_a_picture, R.string.choose_a_frame_from_video);
        // The third choice, a frame from a video, closes the photo chooser and opens a video
        // chooser. Recording from there sets picFromVid and starts video capture.
        photo.findViewById(THIRD).performClick();
        assertFalse(photo.isShowing());
        Dialog frame = ShadowDialog.getLatestDialog();
        assertLabels(frame, R.string.record_new_video, R.string.choose_video_gallery);
        frame.findViewById(LEFT).performClick();
        assertTrue(sp.getBoolean("picFromVid", false));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(camera).getNextStartedActivityForResult().intent.getAction());

        sp.edit().putBoolean("locked_collection", false).commit();
        // With locked_collection false, the frame-from-video choice is hidden.
        assertEquals(View.GONE, choose(4).findViewById(THIRD).getVisibility());

        // Action 7's left button sets change_media before it offers recording or the gallery.
        choose(7).findViewById(LEFT).performClick();
        assertTrue(sp.getBoolean("change_media", false));
        assertLabels(ShadowDialog.getLatestDialog(), R.string.record_new_video, R.string.choose_video_gallery);

        Dialog add = choose(2);
        add.findViewById(LEFT).performClick();
        // While logged out, adding content opens no new dialog, so the latest dialog is still the
        // same one. Once loggedIn is set, the same click leads to the record-or-gallery dialog.
        assertSame(add, ShadowDialog.getLatestDialog());
        sp.edit().putBoolean("loggedIn", true).commit();
        choose(2).findViewById(LEFT).performClick();
        assertEquals(camera.getString(R.string.record_new_video), label(ShadowDialog.getLatestDialog(), LEFT));
    }

    @Test
    public void dismissingRestartsTheScanExceptForAction2() throws Exception {
        // With the scan cancelled, closing the action 2 dialog leaves scanning off. Closing the
        // action 1 dialog starts it again in both the camera and CraftARSDK.
        camera.cancel();
        choose(2).findViewById(LEFT).performClick();
        idle();
        assertFalse(camera.scanning);
        choose(1).findViewById(RIGHT).performClick();
        idle();
        assertTrue(camera.scanning);
        assertTrue(CraftARSDK.Instance().isFinding());
    }

    private Dialog choose(int action) {
        CustomDialogs.createDialogChooseAction(camera, sp, action);
        return ShadowDialog.getLatestDialog();
    }

    /** The left, right and (visible only when given) third button show these labels. */
    private void assertLabels(Dialog dialog, int... labels) {
        int[] buttons = {LEFT, RIGHT, THIRD};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(camera.getString(labels[i]), label(dialog, buttons[i]));
        }
        assertEquals(labels.length == 3 ? View.VISIBLE : View.GONE, dialog.findViewById(THIRD).getVisibility());
    }

    private static String label(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String checkIdentifierCode(String code) throws Exception {
        // The outcome is shown only as a toast, which is read after finish.
        AsynkTasksManager check = new AsynkTasksManager(camera, 31);
        check.setTarget_code(code);
        check.execute();
        finish(check);
        return ShadowToast.getTextOfLatestToast();
    }
}
