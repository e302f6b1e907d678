package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for an outside page statistics service: it takes the page events and sends them
 * nowhere.
 */
public class StatService {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
