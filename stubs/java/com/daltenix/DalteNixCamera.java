// Stand-in for the AR SDK's camera: it shows whatever picture the operator puts in front of it.
package com.daltenix;

public class DalteNixCamera {

    /** The image file's bytes the camera sees now, or null when it sees nothing. */
    static byte[] picture;

    /**
     * Operator: puts a picture (an image file's bytes) in front of the camera, or nothing with
     * null. A running finder searches it, and tracking re-evaluates its items.
     */
    public static void showPicture(byte[] picture) {
        DalteNixCamera.picture = picture;
        CraftARSDK.Instance().pictureChanged();
        DalteNixTracking.Instance().pictureChanged();
    }
}
