// Stand-in for the AR SDK's entry point: camera capture and the finder.
package com.daltenix;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CraftARSDK {

    private static final CraftARSDK INSTANCE = new CraftARSDK();

    Activity activity;
    private DalteNixCloudRecognition searchController;
    private boolean finding;

    public static CraftARSDK Instance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /** The stand-in camera always opens, and reports its preview on the main looper. */
    public void startCapture(final DalteNixActivity activity) {
        // The preview size is fixed at 640 by 480, and no device camera is used.
        post(() -> activity.onPreviewStarted(640, 480));
    }

    public void setSearchController(DalteNixCloudRecognition searchController) {
        this.searchController = searchController;
    }

    public void startFinder() {
        if (finding) {
            return;
        }
        finding = true;
        search();
    }

    public void stopFinder() {
        finding = false;
    }

    public boolean isFinding() {
        return finding;
    }

    /**
     * Operator: clears all stand-in state (picture, finder, items, handlers, on-device
     * collections) so that a test starts clean.
     */
    public static void reset() {
        DalteNixCamera.picture = null;
        INSTANCE.activity = null;
        INSTANCE.searchController = null;
        INSTANCE.finding = false;
        DalteNixCloudRecognition.Instance().crsConnect = null;
        DalteNixCloudRecognition.Instance().handler = null;
        DalteNixCloudRecognition.connecting.clear();
        DalteNixTracking.Instance().removeAllItems();
        DalteNixTracking.Instance().stopTracking();
        DalteNixTracking.Instance().handler = null;
        DalteNixOnDeviceCollectionManager.Instance().collections.clear();
    }

    void pictureChanged() {
        if (finding) {
            search();
        }
    }

    private void search() {
        if (DalteNixCamera.picture != null && searchController != null) {
            // Searches run only on a picture set through DalteNixCamera.showPicture, not on camera
            // frames.
            searchController.search(DalteNixCamera.picture, activity != null ? activity.getPackageName() : "");
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
