/*
 * Gives each subclass test a new server whose address reaches IDataTask through a system property,
 * and resets the process-wide UserInfo. Helpers drive the main looper, open started screens, fake
 * an accelerometer and a shake, and read the open dialog's message.
 */
package org.velreren.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.model.UserInfo;
import org.velreren.android.corejar.thread.IDataTask;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/**
 * Runs each test against a new replacement server, logged out, with a plain host activity that
 * starts the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected ReplacementServer server;
    protected Activity host;

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer(0, 2500);
        // Set again for each test, since every test gets a new server with its own address.
        System.setProperty(IDataTask.SERVER_ADDRESS_PROPERTY, server.getAddress());
        // UserInfo lives across tests in the process, so its status, login and binds are cleared
        // to start each test logged out.
        UserInfo user = QYVedioLib.getUserInfo();
        user.setUserStatus(UserInfo.USER_STATUS.LOGOUT);
        user.setLoginResponse(null);
        user.mBindMap.clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 s of real time. Each round runs the main-looper work that is due, then
        // sleeps 10 ms so replies from network threads can be posted.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Advances the simulated clock by millis and runs every delayed message due in that span; for
     * example, idleFor(600) runs a message posted 500 ms ahead.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Creates the activity that the starter started last.
     */
    protected static <T extends Activity> T open(Activity starter, Class<T> type) {
        // The intent is taken off the starter's queue, so two calls after one start do not see the
        // same intent.
        Intent intent = shadowOf(starter).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    protected static void addAccelerometer() {
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    protected static void shake() {
        // The values (30, 20, 9.8) m/s² come to about 3.8 g, past ShakeMgr's 2.5 g threshold.
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {30, 20, 9.8f}).build());
    }

    /**
     * The message of the dialog that shows, or null.
     */
    protected static String dialogMessage() {
        // The latest alert dialog stays recorded after it closes, so isShowing decides between
        // returning its message and null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }
}
