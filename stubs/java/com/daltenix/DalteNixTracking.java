// Stand-in for the AR SDK's tracking renderer: an item is tracked while the camera shows its picture.
package com.daltenix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DalteNixTracking {

    public interface TrackingEventsHandler {
        void trackingStarted(DalteNixItemAR item);

        void trackingLost(DalteNixItemAR item);

        void trackingTimeoutOver();
    }

    private static final DalteNixTracking INSTANCE = new DalteNixTracking();

    private final List<DalteNixItemAR> items = new ArrayList<>();
    private final List<DalteNixItemAR> tracked = new ArrayList<>();
    private boolean running;
    TrackingEventsHandler handler;

    public static DalteNixTracking Instance() {
        return INSTANCE;
    }

    /** Returns an error if this very item is already added, else null. */
    public DalteNixError addItem(DalteNixItemAR item) {
        if (items.contains(item)) {
            return new DalteNixError("Item already added");
        }
        items.add(item);
        pictureChanged();
        return null;
    }

    public void removeItem(DalteNixItemAR item) {
        if (items.remove(item)) {
            tracked.remove(item);
            stopVideos(item);
        }
    }

    public void removeAllItems() {
        for (DalteNixItemAR item : items) {
            stopVideos(item);
        }
        items.clear();
        tracked.clear();
    }

    public void startTracking() {
        running = true;
        pictureChanged();
    }

    public void stopTracking() {
        running = false;
        tracked.clear();
    }

    public void setTrackingEventsHandler(TrackingEventsHandler handler) {
        this.handler = handler;
    }

    /** Starts tracking the items the camera now shows and loses the others, posting the events. */
    void pictureChanged() {
        if (!running) {
            return;
        }
        for (final DalteNixItemAR item : items) {
            boolean seen = DalteNixCamera.picture != null && Arrays.equals(item.picture, DalteNixCamera.picture);
            if (seen && !tracked.contains(item)) {
                tracked.add(item);
                CraftARSDK.post(() -> {
                    if (handler != null) {
                        handler.trackingStarted(item);
                    }
                    for (DalteNixContentBase content : item.getContents()) {
                        content.trackingStarted();
                    }
                });
            } else if (!seen && tracked.remove(item)) {
                CraftARSDK.post(() -> {
                    for (DalteNixContentBase content : item.getContents()) {
                        content.trackingLost();
                    }
                    if (handler != null) {
                        handler.trackingLost(item);
                    }
                });
            }
        }
    }

    private static void stopVideos(DalteNixItemAR item) {
        for (DalteNixContentBase content : item.getContents()) {
            if (content instanceof DalteNixContentVideo) {
                ((DalteNixContentVideo) content).stop();
            }
        }
    }
}
