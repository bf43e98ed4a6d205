// Stand-in for the AR SDK's camera activity.
package com.daltenix;

import android.app.Activity;
import android.os.Bundle;

public class DalteNixActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPostCreate();
    }

    /** Called at the end of onCreate, for the subclass to build its screen. */
    public void onPostCreate() {
    }

    public void onPreviewStarted(int width, int height) {
    }

    public void onCameraOpenFailed() {
    }
}
