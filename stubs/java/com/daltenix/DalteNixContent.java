// Stand-in for the AR SDK's AR content (type 1 video, 3 hyperlink).
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContent extends DalteNixContentBase {

    public int mType;
    public String mHyperlinkUrl;
    public String mId;
    private DalteNixTouchEventInterface.OnContentClickListener clickListener;

    DalteNixContent(JSONObject json, int type) {
        mType = type;
        mId = json.optString("id", null);
        mHyperlinkUrl = json.optString("url", null);
    }

    public void setContentClickListener(DalteNixTouchEventInterface.OnContentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setWrapMode(int wrapMode) {
        // Nothing is drawn by the stand-in, so the wrap mode has no effect.
    }

    /** Operator: taps the content. */
    public void click() {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }
}
