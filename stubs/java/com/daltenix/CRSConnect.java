// Stand-in for the AR SDK's connection to the cloud recognition service.
package com.daltenix;

import java.io.IOException;

public abstract class CRSConnect {

    public static class ConnectParams {
    }

    public static class SearchParams {
        public byte[] image;
        public boolean requestBoundingBoxes;
        public String appID;
        public String sdkVersion;
    }

    public interface NetworkCallback {
        void onResult(int status, String body);
    }

    public abstract void setSearchUrl(String url);

    public abstract void setConnectUrl(String url);

    public abstract void connect(ConnectParams connectParams, NetworkCallback cb) throws IOException;

    public abstract void search(SearchParams searchParams, NetworkCallback cb) throws IOException;
}
