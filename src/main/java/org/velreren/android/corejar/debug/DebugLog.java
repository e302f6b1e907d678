/*
 * Writes a debug-level line to the Android log; a null message logs as "null".
 */
package org.velreren.android.corejar.debug;

import android.util.Log;

public class DebugLog {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
