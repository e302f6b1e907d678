/*
 * Shows a short toast of a string resource in the given context.
 */
package org.velreren.android.corejar.utils;

import android.content.Context;
import android.widget.Toast;

public class UIUtils {
    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
