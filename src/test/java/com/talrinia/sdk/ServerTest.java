package com.talrinia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.daltenix.CraftARSDK;
import com.daltenix.DalteNixCamera;
import com.daltenix.DalteNixCloudRecognition;
import com.talrinia.sdk.api.EmotionsAPI;
import com.talrinia.server.EmotionsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the server stand-in for each test and opens the camera on it as a host app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    public static final String COLLECTION = "demo-collection";
    public static final String SECURITY = "demo-security-token";
    public static final String OWNER = "owner@example.com";

    protected EmotionsServer server;

    @Before
    public void startServer() throws Exception {
        server = new EmotionsServer(new File("stubs/server-data")).start(0);
        EmotionsAPI.BASE_URL = server.url() + "api_mobilev1/";
        CraftARSDK.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The camera, started with the collection's extras plus any given (a boolean extra per name). */
    protected EmotionsARCamera openCamera(String picture, String... trueExtras) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra(EmotionsARCamera.COLLECTION_ID, COLLECTION);
        intent.putExtra(EmotionsARCamera.SECURITY_TOKEN, SECURITY);
        intent.putExtra(EmotionsARCamera.RECOGNITION_URL, server.recognitionUrl());
        for (String extra : trueExtras) {
            intent.putExtra(extra, true);
        }
        return openCamera(picture, intent);
    }

    /**
     * Shows the picture (or nothing) only once the camera has had both its connects' answers, so
     * that no late collectionReady restarts the finder on it and its search reaches a later camera.
     */
    protected EmotionsARCamera openCamera(String picture, Intent intent) throws Exception {
        DalteNixCamera.showPicture(null);
        EmotionsARCamera camera = Robolectric.buildActivity(EmotionsARCamera.class, intent).setup().get();
        idle();
        idleUntil(() -> !DalteNixCloudRecognition.isConnecting());
        DalteNixCamera.showPicture(picture == null ? null : picture(picture));
        return camera;
    }

    /** The bytes of a picture of the server's seed data, e.g. "links.png". */
    protected static byte[] picture(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/server-data", name).toPath());
    }

    /** Runs the main looper (and so the answers of background work) until the condition holds, 10 s at most. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an AsyncTask to its end, onPostExecute included. */
    protected static <T extends AsyncTask<?, ?, ?>> T finish(T task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        idle();
        return task;
    }
}
