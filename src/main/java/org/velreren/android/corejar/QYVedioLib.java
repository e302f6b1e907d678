package org.velreren.android.corejar;

import android.content.Context;

import org.velreren.android.corejar.model.UserInfo;

/**
 * Process-wide state shared by the screens: the application context, the signed-in user and the
 * start position that the player reads.
 */
public class QYVedioLib {
    public static Context s_globalContext = null;
    public static long mPlayTime = 0;

    private static final UserInfo sUserInfo = new UserInfo();

    public static UserInfo getUserInfo() {
        return sUserInfo;
    }
}
