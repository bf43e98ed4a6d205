/*
 * Robolectric tests of EmotionsARCamera driven through the DalteNix classes:
 * DalteNixCamera.showPicture puts a picture's bytes in front of the camera, and null takes it
 * away, which ends tracking. Each test opens one or more cameras with openCamera, waits with
 * idleUntil for recognition and server work, then checks the started intents, the toasts, the
 * shared preferences, the DbHandler rows and the form fields the server received through
 * lastFields. Preferences, the database and the DalteNix singletons are shared by every camera a
 * test opens. Two tests replace the search handler after opening the camera so that they see or
 * edit each result. The private helpers at the end tap content by its hyperlink, fill the two code
 * forms and read pictures out of the bundled zip.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.daltenix.CraftARSDK;
import com.daltenix.DalteNixCamera;
import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixContent;
import com.daltenix.DalteNixContentBase;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixItemAR;
import com.daltenix.DalteNixOnDeviceCollection;
import com.daltenix.DalteNixOnDeviceCollectionManager;
import com.daltenix.DalteNixResult;
import com.daltenix.DalteNixSearchResponseHandler;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.SessionManagement;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera screen's jobs 3, 4, 5, 8–13 and 16, and the rules of recognition (job 2). */
public class CameraJobsTest extends ServerTest {

    /**
     * A full-screen emotion opens FullScreenVideo with its own video and permalink, and a browser
     * emotion opens its page with ACTION_VIEW. Neither leaves an AR item behind.
     */
    @Test
    public void opensFullScreenAndBrowserLinkEmotions() throws Exception {
        EmotionsARCamera full = openCamera("full.png");
        Intent video = nextStarted(full);
        assertEquals(FullScreenVideo.class.getName(), video.getComponent().getClassName());
        assertEquals(server.url() + "files/full.mp4", video.getStringExtra("vidUrl"));
        assertEquals("em-full", video.getStringExtra("permalink"));
        // last_ar_item staying null shows the emotion left the camera instead of being overlaid.
        assertNull(full.last_ar_item);

        EmotionsARCamera browser = openCamera("browser.png");
        Intent page = nextStarted(browser);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://example.com/page", page.getDataString());
        assertNull(browser.last_ar_item);
    }

    @Test
    public void anEmotionWithoutAVideoUrlIsTrackedAndItsVideoTapOpensNothing() throws Exception {
        // null opens the camera with nothing in view, so the first result comes only after the
        // handler below is in place.
        EmotionsARCamera camera = openCamera(null);
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        // The fullscreen emotion's answer, as the camera reads it, comes without its video URL.
        DalteNixCloudRecognition.Instance().setDalteNixSearchResponseHandler(new DalteNixSearchResponseHandler() {
            @Override
            public void searchResults(ArrayList<DalteNixResult> results, long millis, int type) {
                try {
                    // The "{}" default keeps the parse from failing when nothing is stored yet,
                    // and put replaces any URL with "".
                    JSONObject data = new JSONObject(sp.getString("last_p_data", "{}")).put("video", "");
                    sp.edit().putString("last_p_data", data.toString()).commit();
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
                // Passing the results on after the edit keeps recognition unchanged except for the
                // blank URL.
                camera.searchResults(results, millis, type);
            }

            @Override
            public void searchFailed(DalteNixError error, int type) {
            }
        });
        DalteNixCamera.showPicture(picture("full.png"));
        idleUntil(() -> camera.appIsTracking);
        assertTrue(camera.appIsTracking);
        // With an empty URL the tap must start nothing; peek checks the queue without consuming
        // it.
        camera.last_video_ref.click();
        assertNull(shadowOf(camera).peekNextStartedActivity());
    }

    @Test
    public void tapsOnTheArContentsDoTheirActions() throws Exception {
        String linkVideo = server.url() + "files/plain.mp4";
        // LINK_VIDEO supplies the URL the "VIDEO=open" content opens, so it differs from the
        // emotion's own video checked below.
        EmotionsARCamera camera = openCamera("links.png", extras().putExtra(EmotionsARCamera.LINK_VIDEO, linkVideo));
        idleUntil(() -> camera.last_ar_item != null);
        // The item is kept so every tap below goes to the same overlay.
        DalteNixItemAR item = camera.last_ar_item;

        // A tap on the video overlay opens the emotion's own video full screen.
        camera.last_video_ref.click();
        Intent video = shadowOf(camera).getNextStartedActivity();
        assertEquals(FullScreenVideo.class.getName(), video.getComponent().getClassName());
        assertEquals(server.url() + "files/links.mp4", video.getStringExtra("vidUrl"));
        assertEquals("em-links", video.getStringExtra("permalink"));

        // A "POST=" link posts the text after "=" as perform_action together with the emotion
        // permalink, then toasts button_pressed.
        tap(item, "POST=like");
        idleUntil(() -> camera.getString(R.string.button_pressed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("like", server.lastFields("api_mobilev1/notify_action_button").get("perform_action"));
        assertEquals("em-links", server.lastFields("api_mobilev1/notify_action_button").get("emotion_id"));

        // An "EMAIL=" link wraps a mailto SENDTO intent in a chooser, with the text after "=" as
        // the address.
        tap(item, "EMAIL=info@example.com");
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("info@example.com", email.getData().getSchemeSpecificPart());

        // A "CALL=" link opens the dialer with a tel: URI and does not place the call.
        tap(item, "CALL=5550100");
        Intent dial = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        tap(item, "WEBINFO=http://example.com/info");
        Intent web = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/info", web.getDataString());

        // A "VIDEO=" link opens the LINK_VIDEO URL, not the emotion's video.
        tap(item, "VIDEO=open");
        Intent linked = shadowOf(camera).getNextStartedActivity();
        assertEquals(FullScreenVideo.class.getName(), linked.getComponent().getClassName());
        assertEquals(linkVideo, linked.getStringExtra("vidUrl"));
    }

    @Test
    public void lostTrackingRescansThenOpensTheVideoWhereItPaused() throws Exception {
        EmotionsARCamera camera = openCamera("plain.png");
        idleUntil(() -> camera.appIsTracking);
        // While tracking, the finder is stopped.
        assertFalse(CraftARSDK.Instance().isFinding());
        // Advancing the main looper 1500 ms lets the video play; the seek position asserted below
        // equals this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // Taking the picture away ends tracking and starts the finder again.
        DalteNixCamera.showPicture(null);
        idle();
        assertFalse(camera.appIsTracking);
        assertTrue(CraftARSDK.Instance().isFinding());

        // Within another 500 ms of looper time the camera opens the same video full screen at the
        // paused position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent video = nextStarted(camera);
        assertEquals(FullScreenVideo.class.getName(), video.getComponent().getClassName());
        assertEquals(1500, video.getIntExtra(FullScreenVideo.VIDEO_SEEK_TO, -1));
        assertEquals(server.url() + "files/plain.mp4", video.getStringExtra("vidUrl"));
        assertEquals("em-plain", video.getStringExtra("permalink"));
    }

    @Test
    public void aCodeEnteredInTheToastLoadsItsContent() throws Exception {
        // SHOW_TARGET_TOAST shows the code toast; the wait lasts until the multicontent emotion is
        // stored with its video downloaded.
        EmotionsARCamera camera = openCamera("multi.png", EmotionsARCamera.SHOW_TARGET_TOAST);
        DbHandler db = new DbHandler(camera);
        idleUntil(() -> db.findEmotion("em-multi") != null && db.findEmotion("em-multi").getVideoDownloaded() == 1);
        // Seen without a code, the emotion's multicontent row holds "" as its code.
        assertEquals("", db.getAllMulticontents().get(0).getCode());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.toast).getVisibility());

        // Sending a code posts it to checkVideoCode, toasts it and stores it as target_code. The
        // emotion then links to vid-multi-1, whose single row now carries the code and the code's
        // video.
        sendToastCode(camera, "ABC123");
        idleUntil(() -> "Your code is: ABC123".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ABC123", server.lastFields("api_mobilev1/checkVideoCode").get("video_code"));
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        assertEquals("ABC123", sp.getString("target_code", ""));
        assertEquals("vid-multi-1", db.findEmotion("em-multi").getMulticontentCode());
        assertEquals(1, db.getAllMulticontents().size());
        Multicontent multi = db.findMulticontentbyPermaVid("vid-multi-1");
        assertEquals("ABC123", multi.getCode());
        assertEquals(server.url() + "files/multi-code.mp4", multi.getVid_path_server());
        // The scanner restarts and finds the picture again, now with the code's video.
        idleUntil(() -> camera.last_video_ref != null && camera.last_video_ref.mVideoUri.endsWith("multi-code.mp4"));

        // An empty code clears both keys; the "x" defaults show the keys now hold "" rather than
        // being absent.
        sendToastCode(camera, "");
        assertEquals("", sp.getString("target_code", "x"));
        assertEquals("", sp.getString("last_code", "x"));
    }

    @Test
    public void theOwnerEntersAnotherCodeAndChangesTheVideo() throws Exception {
        // The owner is logged in before the camera opens, so the toast shows the owner panel
        // instead of the code field.
        RuntimeEnvironment.getApplication().getSharedPreferences(SessionManagement.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("loggedIn", true).putString("accountEmail", OWNER).commit();
        EmotionsARCamera camera = openCamera("multi.png", EmotionsARCamera.SHOW_TARGET_TOAST);
        View owner = camera.findViewById(R.id.toastOwner);
        DbHandler db = new DbHandler(camera);
        idleUntil(() -> db.findEmotion("em-multi") != null && db.findEmotion("em-multi").getVideoDownloaded() == 1);
        assertEquals(View.VISIBLE, owner.getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.toastCode).getVisibility());

        // "Another code" swaps the owner panel for the code field.
        camera.findViewById(R.id.toastAnotherCode).performClick();
        assertEquals(View.GONE, owner.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.toastCode).getVisibility());
        sendToastCode(camera, "ABC123");
        // Once the code's video is loaded, the owner panel is shown again.
        idleUntil(() -> camera.last_video_ref != null && camera.last_video_ref.mVideoUri.endsWith("multi-code.mp4")
                && owner.getVisibility() == View.VISIBLE);

        camera.findViewById(R.id.toastChangeVideo).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        // The dialog's second action picks a file with ACTION_GET_CONTENT rather than recording.
        choose.findViewById(R.id.custom_dialog_action2).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File video = new File(camera.getCacheDir(), "new-video.mp4");
        // A copy in the cache gives a file: URI, whose path getUrlFromData uses directly.
        Files.copy(new File("stubs/server-data/plain.mp4").toPath(), video.toPath());
        // receiveResult delivers the pick to the camera's onActivityResult, which starts the
        // upload.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idleUntil(() -> camera.getString(R.string.video_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        // The change is posted to changeSecuredContent for the row's vid permalink, and no second
        // row is added.
        assertEquals("vid-multi-1", server.lastFields("api_mobilev1/changeSecuredContent").get("vid_permalink"));
        assertEquals(1, db.getAllMulticontents().size());
        // The row's server URL must now serve the uploaded bytes, compared here with
        // picture("plain.mp4").
        try (InputStream changed = new URL(db.findMulticontentbyPermaVid("vid-multi-1").getVid_path_server()).openStream()) {
            assertArrayEquals(picture("plain.mp4"), changed.readAllBytes());
        }
    }

    @Test
    public void theTargetCodeToastChecksStoresAndClearsTheCode() throws Exception {
        // null means no picture is shown, so only the target-code form is exercised.
        EmotionsARCamera camera = openCamera(null, EmotionsARCamera.SHOW_TARGET_TOAST);
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        EditText code = camera.findViewById(R.id.set_code);
        String set = camera.getString(R.string.target_set);
        String notFound = camera.getString(R.string.not_found);

        // A known code is posted to checkIdentifierCode, stored, and the field is hidden again.
        sendTargetCode(camera, "ABC123");
        idleUntil(() -> set.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ABC123", server.lastFields("api_mobilev1/checkIdentifierCode").get("target_code"));
        assertEquals("ABC123", sp.getString("target_code", ""));
        assertEquals(View.GONE, code.getVisibility());

        // An unknown code toasts not_found and leaves the stored code as it was.
        sendTargetCode(camera, "NOPE99");
        idleUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ABC123", sp.getString("target_code", ""));

        // Closing the toast clears the stored code, empties the field and hides it.
        camera.findViewById(R.id.button_close_toast).performClick();
        assertEquals("", sp.getString("target_code", "x"));
        assertEquals("", code.getText().toString());
        assertEquals(View.GONE, code.getVisibility());

        sendTargetCode(camera, "ABC123");
        idleUntil(() -> set.equals(ShadowToast.getTextOfLatestToast()));
        // Sending "" clears the stored code and hides the field, with no server round trip to wait
        // for.
        sendTargetCode(camera, "");
        assertEquals("", sp.getString("target_code", "x"));
        assertEquals(View.GONE, code.getVisibility());
    }

    @Test
    public void sellsTheLastScannedCodeAfterConfirming() throws Exception {
        EmotionsARCamera camera = openCamera(null, EmotionsARCamera.SHOW_SELL_BUTTON);
        View sell = camera.findViewById(R.id.sell_button);
        // With nothing scanned, the sell button only toasts and opens no confirm dialog.
        sell.performClick();
        idle();
        assertEquals("Please scan an image first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The stored target_code is the value that sell_picture sends below.
        EmotionsARCamera.getSharedPreferences(camera).edit().putString("target_code", "ABC123").commit();
        DalteNixCamera.showPicture(picture("multi.png"));
        idleUntil(() -> camera.last_ar_item != null);
        sell.performClick();
        // The sale is posted only after the alert's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "SUCCESSFULLY SOLD".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ABC123", server.lastFields("api_mobilev1/sell_picture").get("target_code"));
    }

    @Test
    public void refreshRestartsTheScannerAtMostEveryTwoSeconds() throws Exception {
        // Wall-clock start, taken before the camera opens, for the 2-second check below.
        long start = System.currentTimeMillis();
        EmotionsARCamera camera = openCamera("plain.png");
        idleUntil(() -> camera.last_ar_item != null);
        DalteNixItemAR first = camera.last_ar_item;
        View refresh = camera.findViewById(R.id.refresh_button);

        // Taps are ignored until 2 s have passed since the camera was set up.
        idleUntil(() -> {
            refresh.performClick();
            return ShadowToast.shownToastCount() > 0;
        });
        // The first tap that shows a toast comes more than 2000 ms after the camera started
        // opening.
        assertTrue(System.currentTimeMillis() - start > 2000);
        assertEquals("Refreshing scanner", ShadowToast.getTextOfLatestToast());
        // The restarted scanner finds the same picture again as a new item object.
        idleUntil(() -> camera.last_ar_item != null && camera.last_ar_item != first);

        // A tap right after a refresh is ignored: the toast count stays at 1.
        refresh.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void tutorialButtonOpensTheTutorialClass() throws Exception {
        // SHOW_TUTORIAL_BUTTON shows the button, and TUTORIAL_CLASS names by class name the
        // activity it opens; EmotionsViewed serves only as an existing class.
        EmotionsARCamera camera = openCamera(null, extras()
                .putExtra(EmotionsARCamera.SHOW_TUTORIAL_BUTTON, true)
                .putExtra(EmotionsARCamera.TUTORIAL_CLASS, EmotionsViewed.class.getName()));
        View tutorial = camera.findViewById(R.id.tutorialButton);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.performClick();
        assertEquals(EmotionsViewed.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tracksTheOnDeviceCollectionAddedOnce() throws Exception {
        Intent intent = extras().putExtra(EmotionsARCamera.ONDEVICE_COLLECTION, true)
                .putExtra(EmotionsARCamera.APP_ID, "bundletest");
        EmotionsARCamera first = openCamera(null, intent);
        // Looper time of ADD_MILLIS lets the manager finish adding the collection before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DalteNixOnDeviceCollectionManager.ADD_MILLIS));
        DalteNixOnDeviceCollection collection = DalteNixOnDeviceCollectionManager.Instance().get("bundletest");
        assertNotNull(collection);
        // Added after the first camera's preview started, the collection is tracked all the same.
        DalteNixCamera.showPicture(bundlePicture("b.png"));
        idleUntil(() -> first.appIsTracking);
        assertTrue(first.appIsTracking);
        EmotionsARCamera camera = openCamera(null, intent);
        // A second camera with the same APP_ID finds the same collection object instead of adding
        // another.
        assertSame(collection, DalteNixOnDeviceCollectionManager.Instance().get("bundletest"));

        DalteNixCamera.showPicture(bundlePicture("b.png"));
        idleUntil(() -> camera.appIsTracking);
        ImageView frame = camera.findViewById(R.id.cameraEncuadre);
        // While tracking, the frame image shows the green drawable.
        assertEquals(R.drawable.camera_recuadro_green, shadowOf(frame.getDrawable()).getCreatedFromResId());

        // Lost with no cloud video: the scanner restarts and the camera stays open.
        DalteNixCamera.showPicture(null);
        idle();
        assertFalse(camera.appIsTracking);
        assertTrue(CraftARSDK.Instance().isFinding());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void aLaterStartWithATargetCodeGivesTheUncodedRowItsCode() throws Exception {
        EmotionsARCamera first = openCamera("multi.png");
        DbHandler db = new DbHandler(first);
        // The first camera stores the multicontent row without a code.
        idleUntil(() -> db.getAllMulticontents().size() == 1);
        assertEquals("", db.getAllMulticontents().get(0).getCode());

        EmotionsARCamera later = openCamera(null);
        // target_code is stored after the later camera opens but before the picture is shown, so
        // this recognition reads it.
        EmotionsARCamera.getSharedPreferences(later).edit().putString("target_code", "ABC123").commit();
        DalteNixCamera.showPicture(picture("multi.png"));
        idleUntil(() -> db.findMulticontentbyPermaVid("vid-multi-1") != null);
        // The existing uncoded row takes the code; no second row is made.
        assertEquals(1, db.getAllMulticontents().size());
        assertEquals("ABC123", db.findMulticontentbyPermaVid("vid-multi-1").getCode());
    }

    @Test
    public void recognitionRulesForUnknownMulticontentAndRepeatedPictures() throws Exception {
        EmotionsARCamera camera = openCamera(null);
        // The counter lets the test wait for each result, and it can be changed from inside the
        // anonymous handler.
        AtomicInteger handled = new AtomicInteger();
        DalteNixCloudRecognition.Instance().setDalteNixSearchResponseHandler(new DalteNixSearchResponseHandler() {
            @Override
            public void searchResults(ArrayList<DalteNixResult> results, long millis, int type) {
                handled.incrementAndGet();
                camera.searchResults(results, millis, type);
            }

            @Override
            public void searchFailed(DalteNixError error, int type) {
                // Failures are passed on as well, so the camera's own failure handling still runs.
                camera.searchFailed(error, type);
            }
        });
        DbHandler db = new DbHandler(camera);

        // An unknown picture: no result, nothing kept, the finder goes on.
        DalteNixCamera.showPicture(bundlePicture("a.png"));
        idleUntil(() -> handled.get() == 1);
        assertTrue(CraftARSDK.Instance().isFinding());
        assertNull(camera.last_ar_item);
        assertTrue(db.getAllEmotions().isEmpty());

        // A multicontent emotion seen with a stored code gets its Multicontent row and the code's video.
        EmotionsARCamera.getSharedPreferences(camera).edit().putString("target_code", "ABC123").commit();
        DalteNixCamera.showPicture(picture("multi.png"));
        idleUntil(() -> handled.get() == 2);
        String codeVideo = server.url() + "files/multi-code.mp4";
        Multicontent multi = db.findMulticontentbyPermaVid("vid-multi-1");
        assertEquals("ABC123", multi.getCode());
        assertEquals("em-multi", multi.getPermalink());
        assertEquals(codeVideo, multi.getVid_path_server());
        assertEquals(1, db.findEmotion("em-multi").getIsMulticontent());
        // The camera's video overlay plays the code's video, not the emotion's default one.
        assertEquals(codeVideo, camera.last_video_ref.mVideoUri);

        // Lost and found again at once: the scanner restarts, but the same emotion is not loaded again.
        DalteNixItemAR item = camera.last_ar_item;
        // Lost and shown again with no idle in between, so both reach the camera before the next
        // result is handled.
        DalteNixCamera.showPicture(null);
        DalteNixCamera.showPicture(picture("multi.png"));
        idleUntil(() -> handled.get() == 3);
        // assertSame proves the item was not rebuilt.
        assertSame(item, camera.last_ar_item);
        assertTrue(camera.appIsTracking);
    }

    /** The collection's extras, as openCamera gives them, to add others to. */
    private Intent extras() {
        // Tests chain further putExtra calls on the returned Intent.
        return new Intent(Intent.ACTION_MAIN)
                .putExtra(EmotionsARCamera.COLLECTION_ID, COLLECTION)
                .putExtra(EmotionsARCamera.SECURITY_TOKEN, SECURITY)
                .putExtra(EmotionsARCamera.RECOGNITION_URL, server.recognitionUrl());
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // Waits until a start is queued, then consumes it, so the next call sees the following
        // start.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tap(DalteNixItemAR item, String link) {
        // Links are matched exactly against the content's mHyperlinkUrl, for example
        // "CALL=5550100"; the first match is clicked and the test fails when none matches.
        for (DalteNixContentBase content : item.getContents()) {
            if (link.equals(((DalteNixContent) content).mHyperlinkUrl)) {
                ((DalteNixContent) content).click();
                return;
            }
        }
        fail("No content links to " + link);
    }

    private static void sendToastCode(EmotionsARCamera camera, String code) {
        ((EditText) camera.findViewById(R.id.toastEditText)).setText(code);
        camera.findViewById(R.id.toastSendCode).performClick();
    }

    private static void sendTargetCode(EmotionsARCamera camera, String code) {
        // Tapping layout_target must reveal set_code before typing; the assertion stops the test
        // early if it does not.
        camera.findViewById(R.id.layout_target).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.set_code).getVisibility());
        ((EditText) camera.findViewById(R.id.set_code)).setText(code);
        camera.findViewById(R.id.button_target).performClick();
    }

    /** A picture of the on-device collection bundled in the assets. */
    private static byte[] bundlePicture(String name) throws Exception {
        // The bundled zip is read from the source tree one entry at a time.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream("src/main/assets/bundletest.zip"))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // The name is compared with the whole entry path, and readAllBytes reads only the
                // current entry to its end.
                if (entry.getName().equals(name)) {
                    return zip.readAllBytes();
                }
            }
        }
        throw new AssertionError("No " + name + " in bundletest.zip");
    }
}
