package cn.com.iresearch.mapptracker;

import android.content.Context;

/**
 * Stand-in for an outside analytics SDK: it takes the page events and sends them nowhere.
 */
public class IRMonitor {
    private static IRMonitor sInstance = null;

    public static synchronized IRMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IRMonitor();
        }
        return sInstance;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
