/*
 * Holds one user-info controller and one player controller, made when the class loads and shared
 * by every caller through the two getters.
 */
package org.velreren.android.video.controllerlayer;

public class ControllerManager {
    private static final UserInfoController sUserInfoController = new UserInfoController();
    private static final PlayerController sPlayerController = new PlayerController();

    public static UserInfoController getUserInfoController() {
        return sUserInfoController;
    }

    public static PlayerController getPlayerController() {
        return sPlayerController;
    }
}
