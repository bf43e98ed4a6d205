// Stand-in for the AR SDK's log switches.
package com.daltenix;

import android.util.Log;

public class CLog {
    public static boolean showVerboseLogs;
    public static boolean showDebugLogs;
    public static boolean showInfoLogs;
    public static boolean showWarningLogs;
    public static boolean showErrorLogs;

    public static void i(String message) {
        if (showInfoLogs) {
            Log.i("DalteNix", message);
        }
    }
}
