package org.velreren.android.commonphonepad.factory;

import android.app.Activity;

public class ScreenFactory {
    /**
     * The size of the screen the activity is shown on.
     */
    public static class DeviceScreen {
        public int width;

        public DeviceScreen(Activity activity) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
        }
    }
}
