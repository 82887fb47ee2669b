/*
 * Detects shakes from the accelerometer while started. A low-pass filter estimates gravity, and
 * each axis keeps a decaying min/max of gravity-free acceleration. The squared length of those
 * per-axis ranges is the shake force, and a force above Agar.SHAKE_THRESHOLD outside the 2-second
 * debounce calls Agar.onShake. start() resets the listener and registers it; stop() unregisters it
 * and reports the largest force seen if it passed SHAKE_REPORT_THRESHOLD. mRegisteredShake is
 * shared between the outer class and the listener and gates event handling.
 */
package com.brirevex.agar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

class Gestures {
    SensorManager mSensorManager;
    Sensor mShakeSensor;
    ShakeEventListener mShakeEventListener;
    /**
     * Set only from registerListener's result in start and cleared in stop; the listener ignores
     * events while it is false.
     */
    boolean mRegisteredShake = false;

    class ShakeEventListener implements SensorEventListener {
        static final float GRAVITY_DECAY = 0.175f;
        static final float ACCEL_DECAY = 1.0f;
        static final long SHAKE_DEBOUNCE = 2 * 1000000000l;  // 2 secs in nanos, must be a long for math preservation
        static final float SHAKE_REPORT_THRESHOLD = 200.0f;
        long lastTimestamp;
        float mLastDeltaSquared;
        float[] gravity = new float[3];
        float[] maxaccel = new float[3];
        float[] minaccel = new float[3];
        float[] delta = new float[3];

        boolean mFirst = true;
        float mLargestForceSeen;  // reset every run
        long mLastShake;

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /*
         * Filters out gravity, tracks the decaying range of acceleration per axis and
         * reports a shake when the squared range exceeds the threshold.
         */
        public void onSensorChanged(SensorEvent event) {
            // Events that arrive after stop() are dropped.
            if (mRegisteredShake == false)
                return;
            // The first event after reset seeds mLastShake, so the debounce blocks any shake
            // during the first 2 seconds after start.
            if (mLastShake == 0)
                mLastShake = event.timestamp;

            // The first sample, and the first after a detected shake, seeds gravity and the
            // min/max directly instead of blending.
            if (mFirst) {
                for (int i = 0; i < 3; ++i)
                    gravity[i] = event.values[i];
                lastTimestamp = event.timestamp;
            }
            float accel_decay = 1.0f;
            float gravity_decay = 1.0f;
            if (! mFirst) {
                // Both factors shrink with the time since the last sample. For a 20 ms gap,
                // accel_decay = 1 - 0.02/1.0 = 0.98. With its 1e10 divisor, gravity_decay = 1 -
                // 0.002/0.175 ≈ 0.9886, so gravity moves about 1.1% toward each new sample.
                accel_decay = 1.0f - ((event.timestamp - lastTimestamp) / 1000000000.0f) / ACCEL_DECAY;
                gravity_decay = 1.0f - ((event.timestamp - lastTimestamp) / 10000000000.0f) / GRAVITY_DECAY;
                lastTimestamp = event.timestamp;
            }
            float deltaSquared;

            for (int i = 0; i < 3; ++i) {
                gravity[i] = gravity_decay * gravity[i] + (1.0f - gravity_decay) * event.values[i];
                float accel = event.values[i] - gravity[i];
                if (mFirst) {
                    minaccel[i] = maxaccel[i] = accel;
                } else {
                    // Min and max relax toward zero by accel_decay every sample, so a range left
                    // by an old jolt fades instead of holding.
                    minaccel[i] = Math.min(accel, accel_decay * minaccel[i]);
                    maxaccel[i] = Math.max(accel, accel_decay * maxaccel[i]);
                }
                delta[i] = maxaccel[i] - minaccel[i];
            }
            mFirst = false;

            deltaSquared = (delta[0] * delta[0]) + (delta[1] * delta[1]) + (delta[2] * delta[2]);
            // Logs only when the value moves by more than 2, which keeps debug output quiet.
            if (Math.abs(mLastDeltaSquared - deltaSquared) > 2.0f) {
                if (Agar.DEBUG_SHAKE)
                    Log.d(Agar.LOGTAG, String.format("deltasquared %d", (int)deltaSquared));
                mLastDeltaSquared = deltaSquared;
            }
            // Records the peak force before the debounce check, so peaks inside the debounce
            // window still count toward the stop() report.
            mLargestForceSeen = Math.max(mLargestForceSeen, deltaSquared);
            // 2 second debounce
            if (mLastShake + SHAKE_DEBOUNCE > event.timestamp)
                return;

            if (deltaSquared > Agar.SHAKE_THRESHOLD) {
                // Re-seeding after a shake restarts the filters, and mLastShake starts a new
                // 2-second debounce.
                mFirst = true;
                mLastShake = event.timestamp;
                Agar.onShake((int) deltaSquared);
            }
        }

        void reset() {
            mFirst = true;
            // Zeroing mLastShake lets the next event re-seed it, which restarts the startup
            // debounce.
            mLastShake = 0;
            mLargestForceSeen = 0.0f;
        }
    }

    /**
     * When no sensor manager exists, mShakeEventListener stays null; start() returns early in that
     * case, so it is never used.
     */
    Gestures(Context context) {
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            Agar.LogDebug("No sensor manager available");
        } else {
            mShakeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mShakeEventListener = new ShakeEventListener();
        }
    }

    void start() {
        if (mSensorManager == null || mShakeSensor == null)
            return;
        mShakeEventListener.reset();
        mRegisteredShake = mSensorManager.registerListener(mShakeEventListener, mShakeSensor, SensorManager.SENSOR_DELAY_GAME);
        if (Agar.DEBUG_SHAKE)
            Log.d(Agar.LOGTAG, String.format("shake listen start %b", mRegisteredShake));
    }

    void stop() {
        if (mRegisteredShake == false)
            return;
        if (Agar.DEBUG_SHAKE)
            Log.d(Agar.LOGTAG, "Gesture listen stop");
        mSensorManager.unregisterListener(mShakeEventListener);
        mRegisteredShake = false;
        // A force above 200 is reported once per start/stop run, since reset() zeroes it on the
        // next start.
        if (mShakeEventListener.mLargestForceSeen > ShakeEventListener.SHAKE_REPORT_THRESHOLD) {
            Agar.onReportLargestShake((int)mShakeEventListener.mLargestForceSeen);
        }
    }

}
