// Stand-in for the AR SDK's cloud recognition: it searches through the given CRSConnect.
package com.daltenix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DalteNixCloudRecognition {

    private static final DalteNixCloudRecognition INSTANCE = new DalteNixCloudRecognition();

    /** Connects whose answer has not reached the main looper yet, one token each. */
    static final Set<Object> connecting = new HashSet<>();

    CRSConnect crsConnect;
    DalteNixSearchResponseHandler handler;

    public static DalteNixCloudRecognition Instance() {
        return INSTANCE;
    }

    public void setCRSConnect(CRSConnect crsConnect) {
        this.crsConnect = crsConnect;
    }

    public void setDalteNixSearchResponseHandler(DalteNixSearchResponseHandler handler) {
        this.handler = handler;
    }

    public void setEmbedCustom(boolean embedCustom) {
        // Nothing is embedded by the stand-in.
    }

    public DalteNixCloudRecognition getSearchController() {
        return this;
    }

    /**
     * Connects on a background thread; a 2xx status makes the collection ready. The token itself
     * is sent by the CRSConnect.
     */
    public void setCollection(String token, final ImageRecognition.SetCollectionListener listener) {
        final CRSConnect connect = crsConnect;
        final Object pending = new Object();
        connecting.add(pending);
        new Thread(() -> {
            try {
                connect.connect(new CRSConnect.ConnectParams(), (status, body) -> {
                    if (status >= 200 && status < 300) {
                        CraftARSDK.post(() -> listener.collectionReady());
                    } else {
                        failCollection(listener, "Set collection failed with status " + status);
                    }
                });
            } catch (Exception e) {
                failCollection(listener, message(e));
            } finally {
                // Posted after the answer, so it runs once the listener has had it.
                CraftARSDK.post(() -> connecting.remove(pending));
            }
        }).start();
    }

    /** Operator: whether a connect's answer has still to reach its listener on the main looper. */
    public static boolean isConnecting() {
        return !connecting.isEmpty();
    }

    /** Searches the picture on a background thread and posts the outcome to the handler. */
    void search(final byte[] picture, final String appId) {
        final CRSConnect connect = crsConnect;
        new Thread(() -> {
            final long start = System.currentTimeMillis();
            CRSConnect.SearchParams params = new CRSConnect.SearchParams();
            params.image = picture;
            params.requestBoundingBoxes = false;
            params.appID = appId;
            params.sdkVersion = ODARConfig.VERSION_CODE;
            try {
                connect.search(params, (status, body) -> {
                    if (status < 200 || status >= 300) {
                        failSearch("Search failed with status " + status);
                        return;
                    }
                    final ArrayList<DalteNixResult> results = new ArrayList<>();
                    try {
                        JSONArray array = new JSONObject(body).optJSONArray("results");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i).optJSONObject("item");
                            results.add(new DalteNixResult(item == null ? null : DalteNixItem.create(item, picture)));
                        }
                    } catch (Exception e) {
                        failSearch(message(e));
                        return;
                    }
                    final long elapsed = System.currentTimeMillis() - start;
                    CraftARSDK.post(() -> {
                        if (handler != null) {
                            handler.searchResults(results, elapsed, 0);
                        }
                    });
                });
            } catch (Exception e) {
                failSearch(message(e));
            }
        }).start();
    }

    private void failSearch(final String message) {
        CraftARSDK.post(() -> {
            if (handler != null) {
                handler.searchFailed(new DalteNixError(message), 0);
            }
        });
    }

    private static void failCollection(final ImageRecognition.SetCollectionListener listener, final String message) {
        CraftARSDK.post(() -> listener.setCollectionFailed(new DalteNixError(message)));
    }

    static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
