/*
 * Tests DbHandler on a database opened for a fresh activity in each test, plus the camera's
 * pruning of old emotions. The emotion and multi helpers insert a row and return it as read back,
 * so every test works on rows as they were stored. names turns any result list into sorted
 * identifiers, so rows written in the same second compare equal whatever order a query returns
 * them in. The tests cover duplicate inserts, updates, deletes, the filtered lists, lookups by
 * code and print order, upgrades, and the closing of cursors.
 */
package com.talrinia.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.daltenix.CraftARSDK;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.ServerTest;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.ImageEmotion;
import com.talrinia.sdk.models.Multicontent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;

public class DbHandlerTest extends ServerTest {

    private Activity activity;
    private DbHandler db;

    @Before
    public void openDb() {
        // Robolectric starts each test with fresh app data, so the tables begin empty.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new DbHandler(activity);
    }

    /**
     * Inserts an emotion with the given local image and flags, viewed set to 1, and a server image
     * URL built from the permalink. It returns the row as findEmotion reads it back, and later
     * updates are made on that returned row.
     */
    private EmotionLocal emotion(String permalink, String imgLocal, int multi, int multivideo) {
        EmotionLocal emotion = new EmotionLocal(permalink);
        emotion.setImg_path_local(imgLocal);
        emotion.setImg_path_server("http://127.0.0.1/" + permalink + ".png");
        emotion.setIsMulticontent(multi);
        emotion.setIsMultivideo(multivideo);
        emotion.setViewed(1);
        db.addEmotion(emotion);
        return db.findEmotion(permalink);
    }

    /**
     * Inserts a multicontent with viewed set to 1 and a server image URL built from the video
     * permalink. It returns the row found by that video permalink.
     */
    private Multicontent multi(String permalink, String vid, String code, String imgLocal) {
        Multicontent multi = new Multicontent(permalink, code);
        multi.setVidPermalink(vid);
        multi.setImageLocalUrl(imgLocal);
        multi.setImageServerUrl("http://127.0.0.1/" + vid + ".png");
        multi.setViewed(1);
        db.addMulticontent(multi);
        return db.findMulticontentbyPermaVid(vid);
    }

    /** Permalinks (vid permalinks of multicontents), sorted: rows made in one second have no order. */
    private static List<String> names(List<? extends ImageEmotion> items) {
        List<String> names = new ArrayList<>();
        for (ImageEmotion item : items) {
            names.add(item instanceof Multicontent ? ((Multicontent) item).getVidPermalink() : ((EmotionLocal) item).getPermalink());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void storesUpdatesAndDeletesRowsDroppingDuplicates() {
        EmotionLocal stored = emotion("em-plain", "/a.png", 0, 0);
        // The second insert with the same permalink is dropped: the count stays 1, and the first
        // image path is still there after the update below.
        emotion("em-plain", "/other.png", 0, 0);
        assertEquals(1, db.getAllEmotions().size());
        stored.setVid_path_local("/a.mp4");
        stored.setDownloadingVideo(1);
        // The update stores the new video path and downloading flag, and keeps the stored image
        // path and a downloading-image flag of 0.
        db.updateEmotion(stored);
        assertEquals("/a.png", db.findEmotion("em-plain").getImg_path_local());
        assertEquals("/a.mp4", db.findEmotion("em-plain").getVid_path_local());
        assertEquals(1, db.findEmotion("em-plain").getDownloadingVideo());
        assertEquals(0, db.findEmotion("em-plain").getDownloadingImg());
        db.deleteEmotionLocal(stored);
        assertNull(db.findEmotion("em-plain"));

        Multicontent first = multi("em-multi", "vid-1", "ABC123", "");
        multi("em-multi", "vid-2", "XYZ789", "");
        // Another row with video permalink vid-1 is dropped even though its emotion differs, so
        // only two rows are listed.
        multi("em-other", "vid-1", "OTHER1", "");
        assertEquals(List.of("vid-1", "vid-2"), names(db.getAllMulticontents()));
        first.setCode("NEW123");
        db.updateMulticontent(first);
        assertEquals("NEW123", db.findMulticontentbyPermaVid("vid-1").getCode());
        db.deleteMulticontent(first);
        assertEquals(List.of("vid-2"), names(db.getAllMulticontents()));
    }

    @Test
    public void cleanAndViewedListsKeepOnlyUsableRows() {
        // Each row exercises one filter. Emotions: a plain one, one whose local image is the text
        // "null", a multicontent one, a multivideo one, and one with no server image.
        // Multicontents: a clean one, one under a multivideo emotion, one with neither code nor
        // image, and one whose emotion does not exist.
        emotion("plain", "/plain.png", 0, 0);
        emotion("no-image", "null", 0, 0);
        emotion("multi", "/multi.png", 1, 0);
        emotion("multivideo", "/mv.png", 1, 1);
        EmotionLocal noServerImage = emotion("no-server-image", "", 0, 0);
        noServerImage.setImg_path_server("");
        db.updateEmotion(noServerImage);
        multi("multi", "m-clean", "C1", "/m1.png");
        multi("multivideo", "m-of-multivideo", "C2", "/m2.png");
        multi("multi", "m-no-image", "", "");
        multi("gone", "m-no-emotion", "C4", "/m4.png");

        // getCleanEmotions drops the "null" image and the row with empty paths, but keeps multi
        // rows. getAllNonMultiEmotions also drops the multicontent emotion, yet keeps the
        // multivideo one. getAllMulticontentsClean keeps only the row that has a code, an image
        // and an existing emotion that is not multivideo.
        assertEquals(List.of("multi", "multivideo", "plain"), names(db.getCleanEmotions()));
        assertEquals(List.of("multivideo", "plain"), names(db.getAllNonMultiEmotions()));
        assertEquals(List.of("m-clean"), names(db.getAllMulticontentsClean()));
        // getAllViewed combines both tables. From the emotions it takes non-multicontent rows,
        // counting the "null" local image but not the row with empty paths. From the multicontents
        // it takes every row except the one with neither code nor image, whatever its emotion.
        assertEquals(List.of("m-clean", "m-no-emotion", "m-of-multivideo", "no-image", "plain"),
                names(db.getAllViewed(activity)));
    }

    @Test
    public void deletesTheEmotionSeenLongestAgoWithItsFiles() throws Exception {
        // The middle stamp, 2023-12-31 23:59:59, is the oldest, and only that emotion gets a real
        // image file.
        String[] seen = {"2024-02-01 10:00:00", "2023-12-31 23:59:59", "2024-01-15 08:00:00"};
        File image = new File(activity.getFilesDir(), "old.png");
        assertTrue(image.createNewFile());
        for (int i = 0; i < seen.length; i++) {
            EmotionLocal emotion = emotion("em-" + i, i == 1 ? image.getPath() : "", 0, 0);
            emotion.setLast_seen_at(seen[i]);
            db.updateEmotion(emotion);
        }
        // Removes the row with the earliest last_seen_at and deletes its local image.
        db.deleteOldEmotion(activity);
        assertEquals(List.of("em-0", "em-2"), names(db.getAllEmotions()));
        assertFalse(image.exists());
    }

    @Test
    public void cameraDeletesTheOldestEmotionPastTheMaximum() throws Exception {
        // Fills the table to MAX_EMOTIONS_LOCAL rows, with em-50 seen longest ago.
        for (int i = 0; i < EmotionsARCamera.MAX_EMOTIONS_LOCAL; i++) {
            EmotionLocal emotion = emotion("em-" + i, "", 0, 0);
            emotion.setLast_seen_at(i == 50 ? "2000-01-01 00:00:00" : "2024-01-01 10:00:00");
            db.updateEmotion(emotion);
        }
        openCamera("plain.png");
        idleUntil(() -> db.findEmotion("em-plain") != null);
        // With the table full, the first recognition deletes nothing, giving 101 rows. The next
        // recognition removes em-50 and adds em-links, so the count stays at 101.
        assertEquals(101, db.getAllEmotions().size());
        assertNotNull(db.findEmotion("em-50"));

        CraftARSDK.reset();
        openCamera("links.png");
        idleUntil(() -> db.findEmotion("em-links") != null);
        assertEquals(101, db.getAllEmotions().size());
        assertNull(db.findEmotion("em-50"));
    }

    @Test
    public void findsMulticontentsByCodesAndRowsByPrintOrder() {
        Multicontent coded = multi("em-multi", "vid-1", "ABC123", "");
        coded.setConfigurationCode("CFG123");
        coded.setPrint_order_id("ORD-12");
        db.updateMulticontent(coded);
        Multicontent other = multi("em-other", "vid-2", "ABC123", "");
        other.setPrint_order_id("ORD-123");
        db.updateMulticontent(other);
        // The code together with a matching permalink finds the row, and so does the configuration
        // code when the permalink is null. A video permalink finds its row even under another
        // emotion's permalink. The code with an unknown permalink finds nothing.
        assertEquals("vid-2", db.findMulticontent("ABC123", "em-other").getVidPermalink());
        assertEquals("vid-1", db.findMulticontent("CFG123", null).getVidPermalink());
        assertEquals("vid-2", db.findMulticontent("vid-2", "em-multi").getVidPermalink());
        assertNull(db.findMulticontent("ABC123", "em-unknown"));
        // Matching ignores case and takes the whole id: ord-12 finds ORD-12 but not ORD-123.
        assertEquals(List.of("vid-1"), names(db.findMulticontentsByPrinterID("ord-12")));

        String[] orders = {"A12B", "12", "13", "O'1"};
        for (String order : orders) {
            EmotionLocal emotion = emotion("em-" + order, "", 0, 0);
            emotion.setPrint_order_id(order);
            db.updateEmotion(emotion);
        }
        // "12" finds both the exact id and A12B, but not 13. An id that contains an apostrophe is
        // still found by itself.
        assertEquals(List.of("em-12", "em-A12B"), names(db.getEmotionsByPrintID("12")));
        assertEquals(List.of("em-O'1"), names(db.getEmotionsByPrintID("O'1")));
    }

    @Test
    public void myCreatedEmotionsAreTheUsersCodedUnprintedMulticontents() {
        // The user's own contents are a JSON array of video permalinks. commit() writes it before
        // the query reads it.
        UtilMethods.getSharedPreferences(activity).edit()
                .putString(UtilMethods.KEY_USER_EMOTIONS, "[\"vid-1\",\"vid-printed\",\"vid-nocode\",\"vid-mv\"]").commit();
        emotion("em-multi", "", 1, 0);
        emotion("em-mv", "", 1, 1);
        multi("em-multi", "vid-1", "ABC123", "");
        multi("em-multi", "vid-other", "OTHER1", "");
        Multicontent printed = multi("em-multi", "vid-printed", "PRI123", "");
        printed.setPrint_order_id("P1");
        db.updateMulticontent(printed);
        multi("em-multi", "vid-nocode", "", "");
        multi("em-mv", "vid-mv", "MV1234", "");
        // Only vid-1 qualifies. vid-other is not in the user's list, vid-printed has a print
        // order, vid-nocode has no code, and vid-mv belongs to a multivideo emotion.
        assertEquals(List.of("vid-1"), names(db.getMyCreatedEmotions(activity)));
    }

    @Test
    public void removeAllEmotionsDeletesTheFilesAndTheRows() throws Exception {
        File video = new File(activity.getFilesDir(), "em-plain.mp4");
        assertTrue(video.createNewFile());
        EmotionLocal emotion = emotion("em-plain", "", 0, 0);
        emotion.setVid_path_local(video.getPath());
        db.updateEmotion(emotion);
        multi("em-plain", "vid-1", "ABC123", "");
        // Deletes the local video file and empties both tables.
        db.removeAllEmotions(activity);
        assertFalse(video.exists());
        assertTrue(db.getAllEmotions().isEmpty());
        assertTrue(db.getAllMulticontents().isEmpty());
    }

    @Test
    public void lookupsCloseTheirCursors() {
        emotion("em-plain", "", 0, 0);
        multi("em-multi", "vid-multi-1", "ABC123", "");
        // Collecting first and then resetting discards close-guard reports from earlier objects,
        // so only the four queries below are judged. The later collection makes any cursor they
        // left open report.
        System.gc();
        System.runFinalization();
        ShadowCloseGuard.reset();
        db.getAllEmotions();
        db.getEmotionsByPrintID("");
        db.getAllMulticontents();
        db.findMulticontentsByPrinterID("");
        System.gc();
        System.runFinalization();
        for (Throwable unclosed : ShadowCloseGuard.getErrors()) {
            // Other close-guard reports are allowed; only one whose message names a Cursor fails
            // the test.
            assertFalse(unclosed.getMessage(), unclosed.getMessage().contains("Cursor"));
        }
    }

    @Test
    public void upgradeKeepsTheRows() {
        emotion("em-plain", "/plain.png", 0, 0);
        multi("em-multi", "vid-1", "ABC123", "/m.png");
        // Runs the 18-to-19 upgrade on the live database. Paths, code and row counts must be
        // unchanged afterwards.
        db.onUpgrade(db.getWritableDatabase(), 18, 19);
        assertEquals("/plain.png", db.findEmotion("em-plain").getImg_path_local());
        assertEquals("ABC123", db.findMulticontentbyPermaVid("vid-1").getCode());
        assertEquals(1, db.getAllEmotions().size());
        assertEquals(1, db.getAllMulticontents().size());
    }
}
