/*
 * Runs the SDK once under Robolectric, the way a host app would. It starts an EmotionsServer over
 * the files in stubs/server-data, hands the chosen picture's bytes to DalteNixCamera, and launches
 * EmotionsARCamera with an intent carrying the collection, the token and the server's recognition
 * URL. The main looper is then idled in short steps until a search has been seen. Afterwards it
 * prints the visible view tree, any recognized emotion with its AR contents, and the activity that
 * was started, and saves the decor view as a PNG.
 */
package com.talrinia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltenix.CraftARSDK;
import com.daltenix.DalteNixCamera;
import com.daltenix.DalteNixContent;
import com.daltenix.DalteNixContentBase;
import com.talrinia.server.EmotionsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does a host app's part. It starts the server stand-in, opens EmotionsARCamera on it,
 * shows the camera the picture named by -Dpicture, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The server has to be running before the intent is built, because its recognition URL is
        // one of the extras below.
        EmotionsServer server = new EmotionsServer(new File("stubs/server-data")).start(0);
        File picture = new File(System.getProperty("picture", "stubs/server-data/links.png"));
        // CraftARSDK is reset before the camera is opened, as DbHandlerTest also does before it
        // opens a second camera.
        CraftARSDK.reset();
        DalteNixCamera.showPicture(Files.readAllBytes(picture.toPath()));

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra(EmotionsARCamera.COLLECTION_ID, "demo-collection");
        intent.putExtra(EmotionsARCamera.SECURITY_TOKEN, "demo-security-token");
        intent.putExtra(EmotionsARCamera.RECOGNITION_URL, server.recognitionUrl());
        intent.putExtra(EmotionsARCamera.SHOW_MENU_BUTTON, true);
        // setup() takes the activity through create, start, resume and visible, so it reads these
        // extras as a launched activity would.
        EmotionsARCamera camera = Robolectric.buildActivity(EmotionsARCamera.class, intent).setup().get();

        // Lets the looper run until the search answer has been handled and tracking has begun.
        long searched = 0;
        // The loop stops after 100 rounds of 50 ms, or one second after a search was first seen,
        // whichever comes first. searched stays 0 until a search is seen, so with no search the
        // loop runs all 100 rounds.
        for (int i = 0; i < 100 && (searched == 0 || System.currentTimeMillis() - searched < 1000); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // A search counts as seen once the camera has an emotion or the server holds fields
            // for a recognizeImage request. The searched == 0 guard makes sure the time is taken
            // only once.
            if (searched == 0 && (camera.currentEmotion != null || server.lastFields("apiMobile/v0/recognizeImage") != null)) {
                searched = System.currentTimeMillis();
            }
        }

        System.out.println("Camera shows " + picture + ":");
        print(camera.getWindow().getDecorView(), "  ");
        // Read before the branches. An explicit intent is printed with its class and vidUrl extra;
        // an implicit one is printed with its action and data.
        Intent opened = shadowOf(camera).getNextStartedActivity();
        if (camera.currentEmotion == null) {
            System.out.println("Nothing was recognized.");
        } else {
            // The default "{}" makes optString("name") print an empty string when no last_p_data
            // was stored.
            JSONObject data = new JSONObject(EmotionsARCamera.getSharedPreferences(camera).getString("last_p_data", "{}"));
            System.out.println("Recognized emotion: " + camera.currentEmotion.getPermalink() + " " + data.optString("name"));
            // last_ar_item can be null even when an emotion was found, so an empty list is used
            // instead.
            for (DalteNixContentBase content : camera.last_ar_item == null ? new ArrayList<DalteNixContentBase>() : camera.last_ar_item.getContents()) {
                DalteNixContent arContent = (DalteNixContent) content;
                // Type 1 is printed as a video, using the URI from last_video_ref; every other
                // type is printed as a hyperlink.
                System.out.println("  AR content: " + (arContent.mType == 1 ? "video " + camera.last_video_ref.mVideoUri : "link " + arContent.mHyperlinkUrl));
            }
            if (opened != null && opened.getComponent() != null) {
                System.out.println("Opened " + opened.getComponent().getClassName() + ": video " + opened.getStringExtra("vidUrl"));
            } else if (opened != null) {
                System.out.println("Opened " + opened.getAction() + ": " + opened.getDataString());
            }
        }

        View root = camera.getWindow().getDecorView();
        // The bitmap takes the decor view's own size. The NATIVE graphics mode on the class lets
        // draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + png);
        server.stop();
    }

    /**
     * Walks the tree depth first and prints one line for each visible view whose id is above
     * 0x7f000000: its resource entry name and, for a TextView, its text. A view that is not
     * VISIBLE is skipped together with all of its children. Children get the same indent, so the
     * output is flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
