/*
 * Mutable pair of start and end times, read through PInterval and written through the setters
 * here. Nothing requires the start to come before the end.
 */
package ai.ixritra.internal.common;

import ai.ixritra.api.common.PInterval;

/**
 * A time span in milliseconds, stored with its collection as start_time and end_time.
 */
public class Interval implements PInterval {
    private long startTime;
    private long endTime;

    /**
     * Both times stay 0 until they are set.
     */
    public Interval() {
    }

    public Interval(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
