/*
 * Checks the FullScreenVideo player, the EmotionsViewed list and the camera's viewed button. Video
 * tests open FullScreenVideo with intent extras, then fire ShadowVideoView's prepared listener by
 * hand. They set VideoView's mCanSeekForward through reflection whenever the seek position should
 * apply. List tests fill the database through openViewedList, then inspect the ListView's rows and
 * the images loaded from the server. They also check the intents that clicks start, and the
 * deletions that reach DbHandler. Rows are found by child index with row, so positions follow the
 * list's sort order: newest last-seen time first.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class ScreensTest extends ServerTest {

    private FullScreenVideo openVideo(Intent intent) {
        // setup runs the activity through create, start and resume, so views and listeners exist
        // on return.
        return Robolectric.buildActivity(FullScreenVideo.class, intent).setup().get();
    }

    @Test
    public void fullScreenVideoPlaysFromTheSeekPositionAndCloseGoesBack() throws Exception {
        // Both extras are given, and the assertion below shows that a non-empty vidUrl wins over
        // the Uri.
        Intent intent = new Intent().putExtra("vidUrl", server.url() + "files/plain.mp4")
                .putExtra("vidUrlUri", Uri.parse("file:///other.mp4")).putExtra(FullScreenVideo.VIDEO_SEEK_TO, 1500);
        FullScreenVideo screen = openVideo(intent);
        VideoView view = screen.findViewById(R.id.myVideoView);
        ShadowVideoView video = shadowOf(view);
        assertEquals(server.url() + "files/plain.mp4", video.getVideoURIString());

        // Once prepared, a player that can seek starts at the asked position.
        ReflectionHelpers.setField(view, "mCanSeekForward", true);
        // Firing the prepared listener applies VIDEO_SEEK_TO, 1500 ms, and starts playback.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(1500, view.getCurrentPosition());
        assertTrue(view.isPlaying());
        // A second onPrepared does not restart a paused video.
        view.pause();
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(view.isPlaying());

        // The flag is set true first, so clearing it can be observed when the screen closes.
        EmotionsARCamera.getSharedPreferences(screen).edit().putBoolean("fullscreen_mode_launched", true).commit();
        screen.findViewById(R.id.imageButtonClose).performClick();
        assertTrue(screen.isFinishing());
        // Closing suspends the video view as well as finishing the screen.
        assertEquals(ShadowVideoView.SUSPEND, video.getCurrentVideoState());
        assertFalse(EmotionsARCamera.getSharedPreferences(screen).getBoolean("fullscreen_mode_launched", true));

        // Recreated, e.g. on rotation, the screen goes on from where the video was.
        ActivityController<FullScreenVideo> controller = Robolectric.buildActivity(FullScreenVideo.class, intent).setup();
        ((VideoView) controller.get().findViewById(R.id.myVideoView)).seekTo(2500);
        // recreate destroys and rebuilds the activity, and the new view must resume at 2500 ms
        // instead of the extra's 1500.
        VideoView recreated = controller.recreate().get().findViewById(R.id.myVideoView);
        ReflectionHelpers.setField(recreated, "mCanSeekForward", true);
        shadowOf(recreated).getOnPreparedListener().onPrepared(null);
        assertEquals(2500, recreated.getCurrentPosition());

        // An empty vidUrl plays the Uri extra; a stream that cannot seek starts from the beginning.
        intent = new Intent().putExtra("vidUrl", "").putExtra("vidUrlUri", Uri.parse("file:///local.mp4"))
                .putExtra(FullScreenVideo.VIDEO_SEEK_TO, 1500);
        // With vidUrl empty, the Uri extra becomes the video source.
        view = openVideo(intent).findViewById(R.id.myVideoView);
        assertEquals("file:///local.mp4", shadowOf(view).getVideoURIString());
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        // mCanSeekForward is not set on this view, so the 1500 ms position is not applied.
        assertEquals(0, view.getCurrentPosition());
        assertTrue(view.isPlaying());
    }

    @Test
    public void viewedButtonToastsWhenNothingIsViewedElseOpensTheList() throws Exception {
        // The SHOW_MENU_BUTTON extra makes the viewed button visible, so the test can click it.
        EmotionsARCamera camera = openCamera(null, EmotionsARCamera.SHOW_MENU_BUTTON);
        camera.findViewById(R.id.viewedButton).performClick();
        assertEquals(camera.getString(R.string.table_empty_viewed), ShadowToast.getTextOfLatestToast());
        // With no viewed rows, only a toast appears and no activity starts.
        assertNull(shadowOf(camera).getNextStartedActivity());

        // A single viewed emotion is enough to make the button open the list.
        new DbHandler(camera).addEmotion(viewed("em-plain", "plain", "2024-01-02 10:00:00"));
        camera.findViewById(R.id.viewedButton).performClick();
        assertEquals(EmotionsViewed.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a viewed emotion whose image and video server URLs are named after the seed file,
     * with the given last-seen time.
     */
    private EmotionLocal viewed(String permalink, String name, String lastSeen) {
        EmotionLocal emotion = new EmotionLocal(permalink);
        emotion.setImg_path_server(server.url() + "files/" + name + ".png");
        emotion.setVid_path_server(server.url() + "files/" + name + ".mp4");
        emotion.setLast_seen_at(lastSeen);
        emotion.setViewed(1);
        return emotion;
    }

    /** The viewed list of em-plain, em-links and em-multi's code; of the local videos only links.mp4 plays. */
    private EmotionsViewed openViewedList() throws Exception {
        // This activity only provides a context for DbHandler and a files directory.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DbHandler db = new DbHandler(host);
        for (String name : new String[] {"plain", "links"}) {
            File video = new File(host.getFilesDir(), name + ".mp4");
            Files.write(video.toPath(), picture(name + ".mp4"));
            // em-links gets the later last-seen time and em-plain the earlier one, which fixes
            // their order in the list.
            EmotionLocal emotion = viewed("em-" + name, name, name.equals("plain") ? "2024-01-02 10:00:00" : "2024-03-01 10:00:00");
            emotion.setVid_path_local(video.getPath());
            db.addEmotion(emotion);
        }
        // Only links.mp4 is registered with ShadowMediaPlayer, with a 2000 ms duration, so it is
        // the one local video that plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.fromFile(new File(host.getFilesDir(), "links.mp4"))),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The multicontent's last-seen time falls between the two emotions', so the list order is
        // links, multi, plain.
        Multicontent multi = new Multicontent("em-multi", "ABC123");
        multi.setVidPermalink("vid-multi-1");
        multi.setImageServerUrl(server.url() + "files/multi.png");
        multi.setVid_path_server(server.url() + "files/multi-code.mp4");
        multi.setLast_seen_at("2024-02-01 10:00:00");
        multi.setViewed(1);
        db.addMulticontent(multi);

        EmotionsViewed list = Robolectric.buildActivity(EmotionsViewed.class).setup().get();
        // Idling lets the list load its rows and lay them out before they are read.
        idle();
        return list;
    }

    private View row(EmotionsViewed list, int position) {
        // getChildAt indexes the visible child views, which match adapter positions only while the
        // list is unscrolled.
        return ((ListView) list.findViewById(R.id.list)).getChildAt(position);
    }

    @Test
    public void viewedListShowsNewestFirstWithThumbnailsCodesAndPlaysARow() throws Exception {
        EmotionsViewed list = openViewedList();
        ListView listView = list.findViewById(R.id.list);
        // The count is three: two emotions plus the multicontent, which is shown as its own row.
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("em-links", ((EmotionLocal) listView.getAdapter().getItem(0)).getPermalink());
        assertEquals("em-plain", ((EmotionLocal) listView.getAdapter().getItem(2)).getPermalink());
        // The code layout is hidden for plain emotions and shown only in the multicontent row,
        // with its code.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.layout_code).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.layout_code).getVisibility());
        assertEquals("ABC123", ((TextView) row(list, 1).findViewById(R.id.text_code)).getText().toString());
        // Every control left visible in the code row lies within the default screen.
        ViewGroup controls = (ViewGroup) row(list, 1).findViewById(R.id.listRemoveItem).getParent();
        int shown = 0;
        for (int i = 0; i < controls.getChildCount(); i++) {
            View control = controls.getChildAt(i);
            int[] at = new int[2];
            control.getLocationOnScreen(at);
            if (control.getVisibility() == View.VISIBLE) {
                shown++;
                // Each visible control must have a positive width and a right edge no further than
                // the display width.
                assertTrue(control.getWidth() > 0 && at[0] + control.getWidth() <= list.getResources().getDisplayMetrics().widthPixels);
            }
        }
        assertEquals(3, shown);

        ImageView thumbnail = row(list, 2).findViewById(R.id.listImgPreview);
        // The placeholder is kept so the test can wait until the downloaded bitmap replaces it.
        Drawable placeholder = thumbnail.getDrawable();
        idleUntil(() -> thumbnail.getDrawable() != placeholder);
        // plain.png is red.
        assertEquals(Color.RED, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(1, 1));

        // em-links has a local video that plays, so the local path is passed as vidUrl.
        row(list, 0).findViewById(R.id.listImgPreview).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(FullScreenVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(list.getFilesDir(), "links.mp4").getPath(), play.getStringExtra("vidUrl"));
        // em-plain's local video is not registered with the media player, so its server URL is
        // used instead.
        thumbnail.performClick();
        assertEquals(server.url() + "files/plain.mp4", shadowOf(list).getNextStartedActivity().getStringExtra("vidUrl"));
        // The multicontent row plays its own code's server video.
        row(list, 1).findViewById(R.id.listImgPreview).performClick();
        assertEquals(server.url() + "files/multi-code.mp4", shadowOf(list).getNextStartedActivity().getStringExtra("vidUrl"));
    }

    @Test
    public void viewedRowsShareTheirDownloadedImageAndDeleteThemselves() throws Exception {
        EmotionsViewed list = openViewedList();
        // Names are indexed by row position. Index 0 is unused because only rows 2 and 1 are
        // shared.
        String[] names = {null, "multi.png", "plain.png"};
        for (int position : new int[] {2, 1}) {
            row(list, position).findViewById(R.id.listShare).performClick();
            // Sharing downloads the image in the background first, so the test waits for the
            // started activity.
            idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the ACTION_SEND intent, which carries the downloaded picture file
            // as EXTRA_STREAM.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            assertEquals(names[position], shared.getName());
            // The shared file keeps the server image's name and must match the seed bytes exactly.
            assertArrayEquals(picture(names[position]), Files.readAllBytes(shared.toPath()));
        }

        ListView listView = list.findViewById(R.id.list);
        // Removing row 1 deletes the multicontent. em-plain then moves up to row 1 and is removed
        // by the second click.
        row(list, 1).findViewById(R.id.listRemoveItem).performClick();
        idle();
        row(list, 1).findViewById(R.id.listRemoveItem).performClick();
        idle();
        assertEquals(1, listView.getAdapter().getCount());
        // The child count confirms the ListView itself was refreshed, not only its adapter.
        assertEquals(1, listView.getChildCount());
        assertEquals("em-links", ((EmotionLocal) listView.getAdapter().getItem(0)).getPermalink());
        DbHandler db = new DbHandler(list);
        // Removing rows deletes them from the database too, while em-links is kept.
        assertTrue(db.getAllMulticontents().isEmpty());
        assertNull(db.findEmotion("em-plain"));
        assertNotNull(db.findEmotion("em-links"));
    }
}
