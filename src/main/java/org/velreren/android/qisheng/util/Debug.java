/*
 * Passes a tag and a message straight on to DebugLog.log with nothing added.
 */
package org.velreren.android.qisheng.util;

import org.velreren.android.corejar.debug.DebugLog;

public class Debug {
    public static void Print(String tag, String msg) {
        DebugLog.log(tag, msg);
    }
}
