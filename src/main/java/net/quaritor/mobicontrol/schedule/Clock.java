/*
 * Returns System.currentTimeMillis, which moves if the device's time is changed.
 */
package net.quaritor.mobicontrol.schedule;

/**
 * The wall clock schedules are computed against.
 */
public class Clock {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
