/*
 * Looks up PowerManager.isScreenOn and AudioManager.isWiredHeadsetOn once by reflection, so
 * callers work even when a method does not exist on the running platform. The wrappers answer
 * "screen on" and "no headset" when a method is absent or its call throws. The constructor also
 * records the API level in mAPIlevel.
 */
package com.brirevex.agar;

import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class BCHandler {
    Method mIsScreenOn;
    Method mIsWiredHeadsetOn;
    int mAPIlevel = 0;

    BCHandler() {
        try {
            mIsScreenOn = PowerManager.class.getMethod("isScreenOn");
        } catch (Exception x) {
            mIsScreenOn = null;
        }

        try {
            mIsWiredHeadsetOn = AudioManager.class.getMethod("isWiredHeadsetOn");
        } catch (Exception x) {
            mIsWiredHeadsetOn = null;
        }

        try {
            Class<?> pClass = Build.VERSION.class;
            Field fCode = pClass.getField("SDK_INT");
            mAPIlevel = fCode.getInt(null);
        } catch (Exception ex) {
            // Falls back to the older SDK string field when SDK_INT cannot be read, and parses it
            // as an integer.
            String v = Build.VERSION.SDK;
            mAPIlevel = Integer.parseInt(v);
        }
    }

    boolean PM_isScreenOn(PowerManager x) {
        try {
            if (mIsScreenOn == null)
                return true;

            // The reflected call returns a boxed Boolean, which is unboxed here.
            return (Boolean) mIsScreenOn.invoke(x);
        } catch (Exception ex) {
            Agar.LogDebug("PM_isScreenOn", ex);
        }
        return true;
    }

    boolean AM_isWiredHeadsetOn(AudioManager x) {
        try {
            if (mIsWiredHeadsetOn == null)
                return false;
            return (Boolean) mIsWiredHeadsetOn.invoke(x);
        } catch (Exception ex) {
            Agar.LogDebug("isWiredHeadsetOn", ex);
        }
        return false;
    }
}
