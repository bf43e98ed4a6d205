// Stand-in for the AR SDK's recognized item.
package com.daltenix;

import org.json.JSONException;
import org.json.JSONObject;

public class DalteNixItem {

    private final JSONObject json;

    DalteNixItem(JSONObject json) {
        this.json = json;
    }

    /** An item with "content" is an AR item, found by the given picture. */
    static DalteNixItem create(JSONObject json, byte[] picture) throws JSONException, CraftARSDKException {
        return json.has("content") ? new DalteNixItemAR(json, picture) : new DalteNixItem(json);
    }

    public JSONObject getJson() {
        return json;
    }

    public boolean isAR() {
        return json.has("content");
    }
}
