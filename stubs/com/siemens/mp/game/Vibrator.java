package com.siemens.mp.game;

/**
 * Stand-in for the Siemens vibration motor, a device: nothing vibrates here; it keeps the duration
 * it was last asked for, in milliseconds.
 */
public class Vibrator {
    private static int lastDuration;

    public static void triggerVibrator(int duration) {
        lastDuration = duration;
    }
}
