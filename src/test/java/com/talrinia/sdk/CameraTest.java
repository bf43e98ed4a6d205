/*
 * Exercises EmotionsARCamera and MyCRSConnect against the local server that ServerTest starts
 * before each test. Most tests open the camera with openCamera, then poll with idleUntil until
 * background answers reach the main looper. They then check the camera's shared preferences, the
 * DbHandler database and the form fields the server last received on its recognizeImage endpoint.
 * One test starts its own bare HttpServer instead, to see how connect reports error statuses that
 * carry no body.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.daltenix.CRSConnect;
import com.daltenix.CraftARSDK;
import com.daltenix.MyCRSConnect;
import com.sun.net.httpserver.HttpServer;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.SessionManagement;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CameraTest extends ServerTest {

    @Test
    public void opensWithItsExtrasAndConnects() throws Exception {
        EmotionsARCamera camera = openCamera(null, EmotionsARCamera.SHOW_MENU_BUTTON);
        // Both conditions are needed: the finder can be running before its first search request
        // has reached the server.
        idleUntil(() -> CraftARSDK.Instance().isFinding() && server.lastFields("apiMobile/v0/recognizeImage") != null);

        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(camera);
        assertEquals(COLLECTION, sp.getString("point_collection", ""));
        assertTrue(sp.getBoolean("locked_collection", false));
        // The udid is generated at start-up, so the test pins only its length, ten characters.
        assertEquals(10, sp.getString("udid", "").length());
        assertFalse(sp.getString(SessionManagement.DEVICE, "").isEmpty());
        // The token field of the recognition request carries the collection id, not SECURITY.
        assertEquals(COLLECTION, server.lastFields("apiMobile/v0/recognizeImage").get("token"));
        assertTrue(CraftARSDK.Instance().isFinding());
        // The SHOW_MENU_BUTTON extra given above makes the viewed button visible, while the sell
        // button stays gone.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.viewedButton).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.sell_button).getVisibility());
        assertEquals(server.url(), camera.server_url);
    }

    @Test
    public void connectPassesOnAnErrorStatusThatHasNoBody() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URLs.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            // A response length of -1 tells HttpServer to send no body. The path /gone answers 404
            // and any other path answers 500.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 500, -1);
            exchange.close();
        });
        bare.start();
        try {
            MyCRSConnect connect = new MyCRSConnect(Robolectric.buildActivity(Activity.class).setup().get());
            // One-element arrays let the callback lambda hand back its values, since captured
            // locals must be effectively final.
            int[] status = new int[1];
            String[] body = new String[1];
            for (String path : new String[] {"gone", "broken"}) {
                connect.setConnectUrl("http://127.0.0.1:" + bare.getAddress().getPort() + "/" + path);
                connect.connect(new CRSConnect.ConnectParams(), (code, text) -> {
                    status[0] = code;
                    body[0] = text;
                });
                // These assertions follow connect with no idling, so the callback must have run by
                // the time connect returns.
                assertEquals(path.equals("gone") ? 404 : 500, status[0]);
                // A bodiless error reaches the callback as an empty string rather than null.
                assertEquals("", body[0]);
            }
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            bare.stop(0);
        }
    }

    @Test
    public void recognizesAnEmotionInTheCloud() throws Exception {
        // links.png is shown only after the connects have answered, so the finder's search sends
        // this picture.
        EmotionsARCamera camera = openCamera("links.png");
        idleUntil(() -> camera.last_ar_item != null);

        DbHandler db = new DbHandler(camera);
        // The video is downloaded in the background, so the test polls until the downloaded flag
        // becomes 1.
        idleUntil(() -> db.findEmotion("em-links").getVideoDownloaded() == 1);
        EmotionLocal emotion = db.findEmotion("em-links");
        assertEquals(1, emotion.getViewed());
        assertTrue(emotion.getVid_path_local().endsWith("em-links.mp4"));
        // The played video reference uses the server URL of the video, not the local file just
        // downloaded.
        assertEquals(server.url() + "files/links.mp4", camera.last_video_ref.mVideoUri);
    }

    @Test
    public void searchSendsTheDeviceAndTheStoredCodesAndKeepsTheProductData() throws Exception {
        // No camera is opened here: a plain Activity serves as context, and MyCRSConnect is driven
        // directly.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(activity);
        sp.edit().putString("point_collection", COLLECTION).commit();
        // registerNewUser fills the udid and device preferences that the search sends below.
        EmotionsARCamera.registerNewUser(sp, activity);
        DbHandler db = new DbHandler(activity);
        EmotionLocal emotion = new EmotionLocal("em-multi");
        emotion.setIsMulticontent(1);
        // The emotion's multicontent code equals the vidPermalink of the multicontent added next,
        // which links the two records.
        emotion.setMulticontentCode("vid-multi-1");
        db.addEmotion(emotion);
        Multicontent multi = new Multicontent("em-multi", "ABC123");
        multi.setVidPermalink("vid-multi-1");
        db.addMulticontent(multi);

        MyCRSConnect connect = new MyCRSConnect(activity);
        connect.setSearchUrl(server.recognitionUrl());
        connect.setSecurityToken(SECURITY);
        CRSConnect.SearchParams params = new CRSConnect.SearchParams();
        params.image = picture("multi.png");
        params.appID = activity.getPackageName();
        params.sdkVersion = "4.3";
        int[] status = new int[1];
        // The status is checked straight after search with no idling, so the callback runs before
        // search returns.
        connect.search(params, (code, body) -> status[0] = code);

        Map<String, String> sent = server.lastFields("apiMobile/v0/recognizeImage");
        assertEquals(200, status[0]);
        assertEquals(sp.getString(SessionManagement.DEVICE, ""), sent.get("device"));
        assertFalse(sent.get("device").isEmpty());
        assertEquals(sp.getString("udid", ""), sent.get("userEmail"));
        // Each stored code is sent as a field named after its emotion's permalink, here em-multi
        // with ABC123.
        assertEquals("ABC123", sent.get("em-multi"));
        // The default "{}" keeps the JSON parse from failing when last_p_data is absent.
        JSONObject productData = new JSONObject(sp.getString("last_p_data", "{}"));
        assertEquals("vid-multi-1", productData.getString("multi_permalink"));
        assertEquals("ABC123", sp.getString("last_code", ""));
    }
}
