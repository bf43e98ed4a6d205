// Stand-in for the AR SDK's on-device collection manager: it reads a collection zip from the assets.
package com.daltenix;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DalteNixOnDeviceCollectionManager {

    public interface AddCollectionListener {
        void collectionAdded(DalteNixOnDeviceCollection collection);

        void addCollectionFailed(DalteNixError error);

        void addCollectionProgress(float progress);
    }

    public static final long ADD_MILLIS = 200;

    private static final DalteNixOnDeviceCollectionManager INSTANCE = new DalteNixOnDeviceCollectionManager();

    final Map<String, DalteNixOnDeviceCollection> collections = new HashMap<>();

    public static DalteNixOnDeviceCollectionManager Instance() {
        return INSTANCE;
    }

    /** The collection added with this token, or null. */
    public DalteNixOnDeviceCollection get(String token) {
        return collections.get(token);
    }

    /**
     * Asynchronously, ADD_MILLIS later on the main looper (adding takes a while), reads the zip asset
     * (collection.json with the pictures and videos it names), extracts the videos to the files dir
     * and keeps the collection by its token; a collection added before is reported again.
     */
    public void addCollection(final String assetName, final AddCollectionListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            DalteNixOnDeviceCollection collection;
            try {
                collection = load(assetName, listener);
            } catch (Exception e) {
                listener.addCollectionFailed(new DalteNixError(DalteNixCloudRecognition.message(e)));
                return;
            }
            listener.collectionAdded(collection);
        }, ADD_MILLIS);
    }

    private DalteNixOnDeviceCollection load(String assetName, AddCollectionListener listener) throws Exception {
        Activity activity = CraftARSDK.Instance().activity;
        Map<String, byte[]> files = new HashMap<>();
        try (InputStream in = activity.getAssets().open(assetName); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    files.put(entry.getName(), zip.readAllBytes());
                }
            }
        }
        JSONObject json = new JSONObject(new String(file(files, "collection.json"), StandardCharsets.UTF_8));
        String token = json.getString("token");
        if (collections.containsKey(token)) {
            return collections.get(token);
        }
        listener.addCollectionProgress(0.5f);

        File dir = new File(activity.getFilesDir(), token);
        Map<String, DalteNixItem> items = new LinkedHashMap<>();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            JSONObject content = item.optJSONObject("content");
            JSONArray contents = content != null ? content.optJSONArray("contents") : null;
            for (int j = 0; contents != null && j < contents.length(); j++) {
                JSONObject c = contents.getJSONObject(j);
                String url = c.optString("video_url");
                if (!url.isEmpty() && !url.startsWith("/") && !url.contains("://")) {
                    File video = new File(dir, url);
                    video.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(video)) {
                        out.write(file(files, url));
                    }
                    c.put("video_url", video.getAbsolutePath());
                }
            }
            byte[] picture = item.has("image") ? file(files, item.getString("image")) : null;
            items.put(item.getString("uuid"), DalteNixItem.create(item, picture));
        }
        DalteNixOnDeviceCollection collection = new DalteNixOnDeviceCollection(json.optString("name", token), items);
        collections.put(token, collection);
        listener.addCollectionProgress(1f);
        return collection;
    }

    private static byte[] file(Map<String, byte[]> files, String name) throws IOException {
        byte[] bytes = files.get(name);
        if (bytes == null) {
            throw new IOException("Missing " + name + " in the collection");
        }
        return bytes;
    }
}
