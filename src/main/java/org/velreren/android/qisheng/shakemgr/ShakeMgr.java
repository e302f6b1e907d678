/*
 * Listens to the accelerometer and turns raw readings into shake calls for one listener. start
 * registers this object with the sensor service at game rate and keeps the listener, and stop
 * unregisters it and drops the listener. setEnable is a separate gate: readings reach the shake
 * check only while enabled and while a listener is set, so callers need both start and
 * setEnable(true) before any call arrives.
 */
package org.velreren.android.qisheng.shakemgr;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells its listener when the device is shaken: the acceleration goes past SHAKE_THRESHOLD_G times
 * gravity, at most once each SHAKE_INTERVAL_MS.
 */
public class ShakeMgr implements SensorEventListener {
    public interface OnShakeListener {
        void onShake();
    }

    private static final float SHAKE_THRESHOLD_G = 2.5f;
    private static final long SHAKE_INTERVAL_MS = 1000;

    private final SensorManager mSensorManager;
    private OnShakeListener mListener = null;
    private boolean mEnable = false;
    /**
     * Starting one interval in the past lets the very first shake pass the gap check even right
     * after boot: at uptime 200 ms, 200 - (-1000) = 1200, which is at least 1000.
     */
    private long mLastShake = -SHAKE_INTERVAL_MS;

    public ShakeMgr(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * False where the device has no accelerometer.
     */
    public boolean start(OnShakeListener listener) {
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return false;
        }
        // The listener is kept only once the sensor exists, so a device without one leaves the
        // previous listener in place.
        mListener = listener;
        return mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
        mListener = null;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!mEnable || mListener == null) {
            return;
        }
        // Dividing by standard gravity gives each axis in g, so a device at rest reads a magnitude
        // near 1.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        long now = SystemClock.uptimeMillis();
        // For readings of (30, 20, 9.8) m/s² the axes come to about 3.06, 2.04 and 1.0 g, a
        // magnitude near 3.8 that passes 2.5; a second such reading 400 ms later fails the gap
        // check and is ignored.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_G && now - mLastShake >= SHAKE_INTERVAL_MS) {
            mLastShake = now;
            mListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
