/*
 * Robolectric tests that drive AsynkTasksManager against the test server, with each job chosen by
 * the integer code given to the constructor. Every test opens the camera activity and shares its
 * preferences and a DbHandler with the tasks. task() builds a task on the camera with credentials,
 * and hostTask() builds one from a plain activity that is also given the server URL and security
 * token. run() starts a task and waits for it. Assertions read preferences, database rows,
 * downloaded file bytes, the fields the server last received and the latest toast.
 */
package com.talrinia.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;
import com.talrinia.sdk.ServerTest;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TasksTest extends ServerTest {

    private EmotionsARCamera camera;
    private SharedPreferences sp;
    private DbHandler db;

    @Before
    public void open() throws Exception {
        // The camera supplies both the preferences and the database context, so tasks and
        // assertions see the same state.
        camera = openCamera(null);
        sp = EmotionsARCamera.getSharedPreferences(camera);
        db = new DbHandler(camera);
    }

    @Test
    public void loginReplacesTheLocalContentWithTheUsersAndDownloadsItsFiles() throws Exception {
        // Local content that login must remove: a stale emotion and a multicontent linked to it by
        // the video permalink vid-stale.
        db.addEmotion(new EmotionLocal("em-stale"));
        Multicontent stale = new Multicontent("em-stale", "OLD1");
        stale.setVidPermalink("vid-stale");
        db.addMulticontent(stale);

        run(task(1, OWNER, "owner-pass"));
        assertTrue(sp.getBoolean("loggedIn", false));
        assertEquals(OWNER, sp.getString("accountEmail", ""));
        // Files keep downloading after the task finishes. So the test waits until all five
        // emotions from the server report both image and video downloaded and the multicontent has
        // a local image.
        idleUntil(() -> db.getAllEmotions().size() == 5 && db.getAllEmotions().stream()
                .allMatch(e -> e.getImageDownloaded() == 1 && e.getVideoDownloaded() == 1)
                && !db.findMulticontentbyPermaVid("vid-multi-1").getImageLocalUrl().isEmpty());

        // The stale rows are gone, so login replaces the local content rather than merging into
        // it.
        assertNull(db.findEmotion("em-stale"));
        assertNull(db.findMulticontentbyPermaVid("vid-stale"));
        EmotionLocal links = db.findEmotion("em-links");
        assertArrayEquals(picture("links.png"), read(links.getImg_path_local()));
        assertArrayEquals(picture("links.mp4"), read(links.getVid_path_local()));
        Multicontent coded = db.findMulticontentbyPermaVid("vid-multi-1");
        assertEquals("ABC123", coded.getCode());
        assertEquals("em-multi", coded.getPermalink());
        assertArrayEquals(picture("multi.png"), read(coded.getImageLocalUrl()));
        // The emotion's multicontent code holds the video permalink vid-multi-1, not the code
        // ABC123, and its local video is the multicontent's video.
        assertEquals("vid-multi-1", db.findEmotion("em-multi").getMulticontentCode());
        assertArrayEquals(picture("multi-code.mp4"), read(db.findEmotion("em-multi").getVid_path_local()));
    }

    @Test
    public void registersChangesAndResetsThePassword() throws Exception {
        AsynkTasksManager register = task(1, "new@example.com", "first");
        // setRegisterUser turns login code 1 into a registration, which also leaves the user
        // logged in.
        register.setRegisterUser(true);
        run(register);
        assertTrue(sp.getBoolean("loggedIn", false));
        assertEquals("new@example.com", sp.getString("accountEmail", ""));

        // Code -1 with setNewPassword changes the password from first to second.
        AsynkTasksManager change = task(-1, "new@example.com", "first");
        change.setNewPassword("second");
        run(change);
        assertEquals(camera.getString(R.string.password_changed_succesfully), ShadowToast.getTextOfLatestToast());
        // The test logs out by hand, then logs in with the new password, which shows the change
        // reached the server.
        sp.edit().putBoolean("loggedIn", false).commit();
        run(task(1, "new@example.com", "second"));
        assertTrue(sp.getBoolean("loggedIn", false));

        // Code 19 needs only the email; no password is given.
        run(task(19, "new@example.com", null));
        assertEquals(camera.getString(R.string.reset_password_email_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emotionTasksActOnTheEmotionBeingCreated() throws Exception {
        // Code 2 creates an emotion and stores its permalink as currentCreationPerma, which the
        // following codes read.
        run(task(2, OWNER, null));
        String permalink = sp.getString("currentCreationPerma", "");
        assertFalse(permalink.isEmpty());
        String[] paths = {"convertToMulticontent", "changeImageStatus", "finalizeImage", "deleteImage"};
        // Each code matches the path at the same position: 6 convertToMulticontent, 8
        // changeImageStatus, 10 finalizeImage and 7 deleteImage. Each must post the stored
        // permalink.
        for (int n : new int[] {6, 8, 10, 7}) {
            run(task(n, OWNER, null));
        }
        for (String path : paths) {
            assertEquals(permalink, server.lastFields("api_mobilev1/" + path).get("permalink"));
        }
        // Code 9 leaves the status in serverResponse, here 0, and shows no toast.
        assertEquals("0", run(task(9, OWNER, null)).serverResponse);
        assertNull(ShadowToast.getLatestToast());

        AsynkTasksManager rotate = task(13, OWNER, null);
        // setPermalink points the rotation at em-plain instead of the emotion being created.
        rotate.setPermalink("em-plain");
        run(rotate);
        assertEquals(camera.getString(R.string.rotate_finished), ShadowToast.getTextOfLatestToast());

        // Code 12 saves the user's permalinks under KEY_USER_EMOTIONS joined by --, video
        // permalinks of multicontents included; for example, em-plain--…--vid-multi-1--<new
        // permalink>--.
        run(task(12, OWNER, null));
        String owned = sp.getString(UtilMethods.KEY_USER_EMOTIONS, "");
        assertTrue(owned, owned.startsWith("em-plain--") && owned.contains("--vid-multi-1--" + permalink + "--"));

        // A local multicontent and an emotion that refers to it by video permalink, so that the
        // delete has local rows to act on.
        Multicontent coded = new Multicontent("em-multi", "ABC123");
        coded.setVidPermalink("vid-multi-1");
        db.addMulticontent(coded);
        EmotionLocal multi = new EmotionLocal("em-multi");
        multi.setMulticontentCode("vid-multi-1");
        db.addEmotion(multi);
        AsynkTasksManager delete = task(26, OWNER, null);
        delete.setVideoCode("vid-multi-1");
        run(delete);
        // Deleting removes the multicontent row and clears the emotion's code to the empty string.
        assertNull(db.findMulticontentbyPermaVid("vid-multi-1"));
        assertEquals("", db.findEmotion("em-multi").getMulticontentCode());
    }

    @Test
    public void deletingAVideoNotStoredHereDeletesItOnTheServer() throws Exception {
        // No local multicontent exists for vid-multi-1 here, so code 26 relies on the server, and
        // its answer is kept in serverResponse.
        AsynkTasksManager delete = task(26, OWNER, null);
        delete.setVideoCode("vid-multi-1");
        run(delete);
        assertEquals("Content deleted", delete.serverResponse);
    }

    @Test
    public void printersAndOrdersFillTheHostsListAndATapChoosesThePrinter() throws Exception {
        // A plain activity stands for an app that hosts the SDK; its tasks get the server URL and
        // token from hostTask.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(host);
        // The picture to print is placed in the download directory.
        File picture = new File(AsynkTaskDownloadFile.pathToDir, "print.png");
        Files.write(picture.toPath(), picture("plain.png"));
        AsynkTasksManager printers = hostTask(host, 20);
        printers.setListView(list);
        run(printers);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Front desk", list.getAdapter().getItem(0));
        // Tapping row 0 stores that printer's id, 1, as selected_printer, and print code 21 then
        // sends it as printer_id.
        list.performItemClick(null, 0, 0);
        assertEquals("1", sp.getString("selected_printer", ""));
        AsynkTasksManager print = hostTask(host, 21);
        print.setFileUrl(picture.getPath());
        // run gives back the task itself, and get yields its integer result, 0 for a successful
        // print.
        assertEquals(0, (int) run(print).get());
        assertEquals("1", server.lastFields("api_mobilev1/print_picture").get("printer_id"));

        // Code 23 opens an order and stores its id as current_order_id; code 24 then adds the
        // picture to that order.
        run(hostTask(host, 23));
        String order = sp.getString("current_order_id", "");
        AsynkTasksManager add = hostTask(host, 24);
        add.setFileUrl(picture.getPath());
        assertEquals(0, (int) run(add).get());

        AsynkTasksManager orders = hostTask(host, 27);
        orders.setListView(list);
        run(orders);
        // The orders list replaces the printers adapter on the same ListView, with two rows and
        // the new order in row 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(order, list.getAdapter().getItem(1));
    }

    @Test
    public void failureAnswersToastTheServersMessage() throws Exception {
        // A rejected login leaves loggedIn false and shows the server's message as a toast.
        run(task(1, OWNER, "wrong"));
        assertFalse(sp.getBoolean("loggedIn", true));
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());

        // Printer id 9 is unknown to the server, so the print is refused with its message.
        sp.edit().putString("selected_printer", "9").commit();
        AsynkTasksManager print = task(21, OWNER, null);
        print.setFileUrl(new File("stubs/server-data/plain.png").getAbsolutePath());
        run(print);
        assertEquals("Printer not found", ShadowToast.getTextOfLatestToast());

        AsynkTasksManager status = task(9, OWNER, null);
        status.setPermalink("em-unknown");
        run(status);
        assertEquals("Emotion not found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a task on the camera with the given credentials and the shared preferences; the third
     * parameter stays null.
     */
    private AsynkTasksManager task(int taskToDo, String email, String password) {
        AsynkTasksManager task = new AsynkTasksManager(camera, taskToDo);
        task.setParams(email, password, null, sp);
        return task;
    }

    /** A task made by a host activity, pointed at the server as a host app does. */
    private AsynkTasksManager hostTask(Activity host, int taskToDo) {
        AsynkTasksManager task = new AsynkTasksManager(host, taskToDo);
        task.setParams(OWNER, null, null, sp);
        task.setServerURL(server.url());
        task.setSecurityToken(SECURITY);
        return task;
    }

    /**
     * Starts the task, waits with finish, and returns the same task so callers can read
     * serverResponse or call get().
     */
    private static AsynkTasksManager run(AsynkTasksManager task) throws Exception {
        task.execute();
        return finish(task);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }
}
