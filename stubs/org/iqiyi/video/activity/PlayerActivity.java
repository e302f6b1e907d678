package org.iqiyi.video.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.velreren.android.video.controllerlayer.PlayerController;

/**
 * Stand-in for the video player: it plays nothing and shows what it was asked to play.
 */
public class PlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("album " + getIntent().getIntExtra(PlayerController.EXTRA_ALBUM_ID, -1)
                + " tv " + getIntent().getIntExtra(PlayerController.EXTRA_TV_ID, -1)
                + " from " + getIntent().getLongExtra(PlayerController.EXTRA_PLAY_TIME, 0));
        setContentView(text);
    }
}
