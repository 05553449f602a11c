/*
 * Event finder marked deprecated whose process does nothing; its only logic is the ordering of the
 * nested EventInterval.
 */
package com.dranoto.ee.service;

@Deprecated
public class VacationEventFinder extends EventFinder {

    private static final String TAG = "VacationEventFinder";

    private static final String KEY_VACATION_EVENT_FINDER_INTERVALS
            = "vacation.event.finder.intervals";

    @Override
    public void process() {
    }

    private static class EventInterval implements Comparable<EventInterval> {

        private long startMs;
        private long endMs;

        public long getStartMs() {
            return startMs;
        }

        public EventInterval setStartMs(long startMs) {
            this.startMs = startMs;
            return this;
        }

        public long getEndMs() {
            return endMs;
        }

        public EventInterval setEndMs(long endMs) {
            this.endMs = endMs;
            return this;
        }

        /**
         * Orders by endMs descending, so ends 5 and 9 sort as 9 then 5. startMs is ignored, so
         * intervals with the same end compare as equal.
         */
        @Override
        public int compareTo(EventInterval another) {
            if (endMs == another.getEndMs()) {
                return 0;
            }
            if (endMs < another.getEndMs()) {
                return 1;
            }
            return -1;
        }
    }
}
