/*
 * Saves the application as QYVedioLib.s_globalContext when it is created, giving other code a
 * context outside any screen.
 */
package org.velreren.android.video;

import android.app.Application;

import org.velreren.android.corejar.QYVedioLib;

public class VideoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        QYVedioLib.s_globalContext = this;
    }
}
