/*
 * Passes each screen's resume and pause straight to StatService; a screen must call both from its
 * matching lifecycle methods.
 */
package org.velreren.android.video.controllerlayer;

import android.content.Context;

import com.baidu.mobstat.StatService;

/**
 * Page statistics.
 */
public class BaiduStatisController {
    public static void onResume(Context context) {
        StatService.onResume(context);
    }

    public static void onPause(Context context) {
        StatService.onPause(context);
    }
}
