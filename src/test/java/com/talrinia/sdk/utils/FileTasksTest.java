/*
 * Tests the upload task AsynkTaskConnectServer and the download task AsynkTaskDownloadFile against
 * ServerTest's server, with a camera opened for each test. upload starts the upload of a file for
 * a permalink as OWNER. emotion stores an emotion whose server paths point at the server's files.
 * read loads a downloaded file so its bytes can be compared with the served picture. The tests
 * check result codes, toasts, the rows created, and the downloading and downloaded flags.
 */
package com.talrinia.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.ServerTest;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FileTasksTest extends ServerTest {

    private EmotionsARCamera camera;
    private DbHandler db;

    @Before
    public void open() throws Exception {
        camera = openCamera(null);
        db = new DbHandler(camera);
    }

    @Test
    public void uploadsAVideoForItsCodeAndDownloadsFilesToTheirRows() throws Exception {
        // The clip is written into AsynkTaskDownloadFile.pathToDir before it is uploaded from
        // there.
        File video = new File(AsynkTaskDownloadFile.pathToDir, "clip.mp4");
        Files.write(video.toPath(), picture("full.mp4"));
        finish(upload(video, "em-plain"));
        // A successful upload creates one multicontent for em-plain. Its code appears in the
        // toast, and its server video URL serves the same bytes that were uploaded.
        Multicontent uploaded = db.getAllMulticontents("em-plain").get(0);
        assertEquals("Your code is: " + uploaded.getCode(), ShadowToast.getTextOfLatestToast());
        try (InputStream in = new URL(uploaded.getVid_path_server()).openStream()) {
            assertArrayEquals(picture("full.mp4"), in.readAllBytes());
        }

        EmotionLocal emotion = emotion("em-links", "files/links.png", "files/links.mp4");
        // Kinds 1 and 2 fetch an emotion's image and video. Result 0 means success, and the stored
        // row then has the downloaded flag and a local path for each.
        assertEquals(0, (int) finish(new AsynkTaskDownloadFile(camera, emotion, 1).execute()).get());
        assertEquals(0, (int) finish(new AsynkTaskDownloadFile(camera, emotion, 2).execute()).get());
        EmotionLocal stored = db.findEmotion("em-links");
        assertEquals(1, stored.getImageDownloaded());
        assertEquals(1, stored.getVideoDownloaded());
        assertArrayEquals(picture("links.png"), read(stored.getImg_path_local()));
        assertArrayEquals(picture("links.mp4"), read(stored.getVid_path_local()));

        Multicontent coded = new Multicontent("em-multi", "ABC123");
        coded.setVidPermalink("vid-multi-1");
        coded.setImageServerUrl(server.url() + "files/multi.png");
        db.addMulticontent(coded);
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        // The downloading preference holds the video permalinks being fetched, joined with no
        // separator. After the kind 3 download of vid-multi-1, only vid-other is left.
        sp.edit().putString("downloading", "vid-othervid-multi-1").commit();
        coded = db.findMulticontentbyPermaVid("vid-multi-1");
        assertEquals(0, (int) finish(new AsynkTaskDownloadFile(camera, 3, coded).execute()).get());
        assertArrayEquals(picture("multi.png"), read(db.findMulticontentbyPermaVid("vid-multi-1").getImageLocalUrl()));
        assertEquals("vid-other", sp.getString("downloading", ""));
    }

    @Test
    public void failedUploadsAndDownloadsAreReported() throws Exception {
        File video = new File(AsynkTaskDownloadFile.pathToDir, "clip.mp4");
        Files.write(video.toPath(), picture("full.mp4"));
        // An unknown permalink and a missing file both end in the same toast, and neither creates
        // a multicontent.
        finish(upload(video, "em-unknown"));
        assertEquals("Something went wrong uploading video", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        finish(upload(new File(AsynkTaskDownloadFile.pathToDir, "missing.mp4"), "em-plain"));
        assertEquals("Something went wrong uploading video", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getAllMulticontents().size());

        EmotionLocal emotion = emotion("em-links", "", "files/missing.mp4");
        // saveFileInLocal marks the video as downloading and starts a task. A missing server file
        // gives result 2, clears the flag and leaves the stored local path empty.
        emotion.saveFileInLocal(camera);
        assertEquals(1, emotion.getDownloadingVideo());
        assertEquals(2, (int) finish(emotion.getAsynkTask()).get());
        assertEquals(0, emotion.getDownloadingVideo());
        assertEquals("", db.findEmotion("em-links").getVid_path_local());
        // With no server image, an image download returns 100 and the image is not marked as
        // downloaded.
        assertEquals(100, (int) finish(new AsynkTaskDownloadFile(camera, emotion, 1).execute()).get());
        assertEquals(0, db.findEmotion("em-links").getImageDownloaded());

        EmotionLocal image = emotion("em-plain", "files/missing.png", "files/plain.mp4");
        image.setDownloadingImg(1);
        // A missing image gives result 2 and resets the stored downloading-image flag.
        assertEquals(2, (int) finish(new AsynkTaskDownloadFile(camera, image, 1).execute()).get());
        assertEquals(0, db.findEmotion("em-plain").getDownloadingImg());
    }

    private AsynkTaskConnectServer upload(File video, String permalink) {
        AsynkTaskConnectServer task = new AsynkTaskConnectServer(camera, video.getPath(), permalink, OWNER);
        task.execute();
        return task;
    }

    private EmotionLocal emotion(String permalink, String image, String video) {
        EmotionLocal emotion = new EmotionLocal(permalink);
        // An empty image path gives an empty server URL, which the result-100 case relies on.
        emotion.setImg_path_server(image.isEmpty() ? "" : server.url() + image);
        emotion.setVid_path_server(server.url() + video);
        db.addEmotion(emotion);
        return db.findEmotion(permalink);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }
}
