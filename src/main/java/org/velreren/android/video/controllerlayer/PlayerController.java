/*
 * Turns a play request into an intent for the given player class, carrying the album id, the tv id
 * and a start position under three public extra keys.
 */
package org.velreren.android.video.controllerlayer;

import android.app.Activity;
import android.content.Intent;

import hessian._A;
import hessian._T;

import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.debug.DebugLog;

import java.util.Arrays;

public class PlayerController {
    public static final String EXTRA_ALBUM_ID = "album_id";
    public static final String EXTRA_TV_ID = "tv_id";
    public static final String EXTRA_PLAY_TIME = "play_time";

    /**
     * Starts the player class with the album id, the tv id and QYVedioLib.mPlayTime as the start
     * position.
     */
    public void play(Activity activity, _A album, _T tv, Object[] statistics, Class<?> player) {
        DebugLog.log("PlayerController", "play statistics " + Arrays.toString(statistics));
        Intent intent = new Intent(activity, player);
        intent.putExtra(EXTRA_ALBUM_ID, album._id);
        intent.putExtra(EXTRA_TV_ID, tv._id);
        // Callers must set QYVedioLib.mPlayTime first; a value left over from an earlier play
        // would be used as it is.
        intent.putExtra(EXTRA_PLAY_TIME, QYVedioLib.mPlayTime);
        activity.startActivity(intent);
    }
}
