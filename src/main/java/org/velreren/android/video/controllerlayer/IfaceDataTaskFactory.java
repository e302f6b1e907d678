/*
 * Keeps one IfaceVipSaveTask, made at class load and shared by every caller that sends the save
 * request.
 */
package org.velreren.android.video.controllerlayer;

import org.velreren.android.corejar.thread.IDataTask;
import org.velreren.android.corejar.thread.impl.IfaceVipSaveTask;

public class IfaceDataTaskFactory {
    public static final IDataTask mIfaceVipSave = new IfaceVipSaveTask();
}
