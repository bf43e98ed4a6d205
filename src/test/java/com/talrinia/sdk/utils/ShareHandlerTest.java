/*
 * Robolectric tests for ShareHandler's share calls, bitmap export and the DownloadVidAndShare
 * task. Each test gets a fresh plain Activity. Each share call starts a chooser, and sent()
 * unwraps it so the ACTION_SEND intent's type and extras can be checked. The download tests store
 * an emotion whose server path points at a file the test server serves. They wait for the task,
 * then compare the shared file, the database flag, the toast and the progress dialog.
 */
package com.talrinia.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.talrinia.sdk.R;
import com.talrinia.sdk.ServerTest;
import com.talrinia.sdk.models.EmotionLocal;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareHandlerTest extends ServerTest {

    private Activity activity;

    @Before
    public void openActivity() {
        // A fresh activity per test, so the started-activity queue read by sent() holds only
        // intents from that test's own share calls.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The ACTION_SEND intent inside the chooser the activity started last. */
    private Intent sent() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call to sent()
        // checks the next share in order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, and that inner intent
        // holds the type and stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void sharesFilesByTypeAndTextAsText() {
        String[] types = {"video/mp4", "audio/mp3", "image/jpg"};
        for (int type = 1; type <= 3; type++) {
            ShareHandler.share(type, "/sdcard/emotionsAPP/file", activity);
            Intent send = sent();
            assertEquals(types[type - 1], send.getType());
            assertEquals(Uri.parse("file:///sdcard/emotionsAPP/file"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Code 4 shares the string as plain text in EXTRA_TEXT and attaches no stream, even though
        // the string names an image.
        ShareHandler.share(4, "http://example.com/em.png", activity);
        Intent send = sent();
        assertEquals("text/plain", send.getType());
        assertEquals("http://example.com/em.png", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        ShareHandler.share_image(activity, "/sdcard/emotionsAPP/plain.png");
        send = sent();
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file:///sdcard/emotionsAPP/plain.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A null path starts no activity; the error_sharing toast is shown instead.
        ShareHandler.share_image(activity, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_sharing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writesABitmapDrawableToAPngFile() throws Exception {
        ImageView view = new ImageView(activity);
        // No URI comes back with no drawable at all, nor with a drawable that is not a bitmap,
        // such as this ColorDrawable.
        assertNull(ShareHandler.getLocalBitmapUri(view));
        view.setImageDrawable(new ColorDrawable(Color.RED));
        assertNull(ShareHandler.getLocalBitmapUri(view));

        // setImageBitmap wraps the decoded fixture in a BitmapDrawable, the one case that gets
        // written to a file.
        view.setImageBitmap(BitmapFactory.decodeByteArray(picture("plain.png"), 0, picture("plain.png").length));
        Uri uri = ShareHandler.getLocalBitmapUri(view);
        byte[] written = Files.readAllBytes(new File(uri.getPath()).toPath());
        // Bytes 1 to 3 of every PNG file are the letters PNG, after the leading 0x89 byte.
        assertEquals("PNG", new String(written, 1, 3));
        // Decoding the written file back and finding the fixture's red pixel at (2, 2) shows that
        // the view's bitmap itself was saved.
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(written, 0, written.length).getPixel(2, 2));
    }

    /**
     * Marks the emotion as already downloaded and points its server path at the named file. It
     * returns the row as read back from the database, so the task works on stored data.
     */
    private EmotionLocal storedEmotion(String video) {
        DbHandler db = new DbHandler(activity);
        EmotionLocal emotion = new EmotionLocal("em-plain");
        emotion.setVid_path_server(server.url() + "files/" + video);
        emotion.setVideoDownloaded(1);
        db.addEmotion(emotion);
        return db.findEmotion("em-plain");
    }

    @Test
    public void downloadsTheVideoAgainAndSharesIt() throws Exception {
        ShareHandler.DownloadVidAndShare task = new ShareHandler.DownloadVidAndShare(storedEmotion("plain.mp4"),
                new DbHandler(activity), activity);
        task.execute();
        // The task finishes on the main looper, so the test waits until its status is FINISHED
        // before it looks for the chooser.
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        Intent send = sent();
        assertEquals("video/mp4", send.getType());
        File video = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The re-downloaded video is saved under the emotion's permalink plus .mp4.
        assertEquals("em-plain.mp4", video.getName());
        assertArrayEquals(picture("plain.mp4"), Files.readAllBytes(video.toPath()));
        // A successful download leaves videoDownloaded at 1.
        assertEquals(1, new DbHandler(activity).findEmotion("em-plain").getVideoDownloaded());
        // The progress dialog the task shows must be closed again after success, just as after
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void toastsWhenTheVideoCannotBeDownloadedAgain() throws Exception {
        ShareHandler.DownloadVidAndShare task = new ShareHandler.DownloadVidAndShare(storedEmotion("missing.mp4"),
                new DbHandler(activity), activity);
        // The task is waited on with get, then idle runs the work it posted to the main looper,
        // such as the toast.
        task.execute().get(30, TimeUnit.SECONDS);
        idle();
        assertEquals("Video was not downloaded.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed download resets videoDownloaded from 1 to 0, and no share is started.
        assertEquals(0, new DbHandler(activity).findEmotion("em-plain").getVideoDownloaded());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
