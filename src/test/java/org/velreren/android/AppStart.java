/*
 * Walks two screens in turn: the shake screen opened for account login, then VipFreeActivity, each
 * built from the intent that its static starter left on a plain caller activity. show gives
 * background replies time to land before it prints. The dialog record is reset between the screens
 * so the second print cannot report the first screen's dialog. Nothing is asserted; the printed
 * lines are the output.
 */
package org.velreren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.velreren.android.corejar.thread.IDataTask;
import org.velreren.android.qisheng.activitys.QishengMainActivity;
import org.velreren.android.video.VipFreeActivity;

import java.time.Duration;

import server.ReplacementServer;

/**
 * Starts the app under Robolectric, its host here: the replacement server on loopback, a device
 * with an accelerometer, then each screen as its caller starts it, printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ReplacementServer server = new ReplacementServer(0, 3000);
        // Set before any screen starts, so every IDataTask request goes to this server.
        System.setProperty(IDataTask.SERVER_ADDRESS_PROPERTY, server.getAddress());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer the shake screen closes at once, as QishengMainActivityTest
        // checks.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        QishengMainActivity.startForLoginEx(caller);
        // getNextStartedActivity takes the intent off the caller's queue, so each start is read
        // once.
        show(Robolectric.buildActivity(QishengMainActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get());
        ShadowDialog.reset();
        VipFreeActivity.customStartActivity(caller);
        show(Robolectric.buildActivity(VipFreeActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get());
        server.stop();
    }

    /**
     * Prints the texts that the screen shows, ticked boxes with [x], and its open dialog.
     */
    private static void show(Activity screen) throws InterruptedException {
        // The 100 rounds advance the simulated clock by 5 s in all and wait at least 2 s of real
        // time, so replies from network threads can post before the texts are read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : "") + ":"
                + texts + (dialog != null && dialog.isShowing() ? "; dialog: " + describe(dialog) : ""));
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Groups are walked depth first. Only shown leaves with text are printed, and buttons and
        // checkboxes count because they extend TextView.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            boolean ticked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            texts.append(" \"").append(((TextView) view).getText()).append(ticked ? "\" [x]" : "\"");
        }
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            // An AlertDialog without message text is known by its custom content and is named here
            // as the authorization dialog.
            return message != null && message.length() > 0 ? "\"" + message + "\"" : "the authorization dialog";
        }
        return dialog.toString();
    }
}
