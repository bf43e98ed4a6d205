// Stand-in for the AR SDK's item with AR contents.
package com.daltenix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalteNixItemAR extends DalteNixItem {

    /** The picture the item is found by; tracking follows it. */
    final byte[] picture;
    private final List<DalteNixContentBase> contents = new ArrayList<>();

    DalteNixItemAR(JSONObject json, byte[] picture) throws JSONException, CraftARSDKException {
        super(json);
        this.picture = picture;
        JSONArray array = json.getJSONObject("content").optJSONArray("contents");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject content = array.getJSONObject(i);
            String type = content.optString("type");
            if (type.contains("video")) {
                contents.add(new DalteNixContentVideo(content));
            } else if (type.equals("hyperlink")) {
                contents.add(new DalteNixContent(content, 3));
            }
        }
    }

    public List<DalteNixContentBase> getContents() {
        return contents;
    }
}
