/*
 * Decides which video samples to output by walking a MediaExtractor. Each FrameTime builds an
 * Iterator whose next call returns a sample time in microseconds to keep, or -1 to skip.
 * createIterator seeks the extractor first, and the iterator then reads and updates the outer
 * object's fields, so a second createIterator on the same object resets the first iterator's
 * position. SingleFrameTime picks one frame near a time, ConsecutiveFrameTime picks a run of
 * frames from a start time, optionally keeping every Nth, and FrameCountFrameTime spreads a fixed
 * number of frames across a time range. Time holds a millisecond timestamp that the iterators
 * multiply by 1000 before comparing it with sample times.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * To specify the time in MediaExtractor.seekTo
 */
public abstract class FrameTime {
    private static final String TAG = "FrameTime";

    public static class Time {
        public enum Mode {
            /**
             * Selects the frame closest to the specified time
             */
            CLOSEST,

            /**
             * Selects the first frame at or after the specified time
             */
            NEXT,

            /**
             * Selects the frame immediately before the specified time
             */
            PREVIOUS,

            /**
             * Fastest mode, but not accurate. Specify the time, the synchronization frame closest to specified time will be selected
             * instead of the one that corresponds specified time
             */
            CLOSEST_SYNC,

            /**
             * Specify the time, the synchronization frame immediately after specified time will be selected instead of the one that corresponds
             * specified time
             */
            NEXT_SYNC,

            /**
             * Specify the time, the synchronization frame immediately before specified time will be selected instead of the one that corresponds
             * specified time
             */
            PREVIOUS_SYNC;
        }

        /**
         * Constructors that take no mode set CLOSEST_SYNC.
         */
        private Mode mode;

        /**
         * timestamp in milliseconds
         */
        private long timeStampMs = 0;

        public Time() {
            this.mode = Mode.CLOSEST_SYNC;
        }

        public Time(long timeStampMs) {
            this.mode = Mode.CLOSEST_SYNC;
            this.timeStampMs = timeStampMs;
        }

        public Time(long timeStampMs, Mode mode) {
            this.mode = mode;
            this.timeStampMs = timeStampMs;
        }

        public long getTimeStampMs() {
            return timeStampMs;
        }

        public Mode getMode() {
            return mode;
        }
    }

    public static class SyncFrameTime {
        public enum Mode {
            /**
             * Specify the time, the synchronization frame immediately before or after specified time will be selected instead of the one that
             * corresponds specified time
             */
            CLOSEST_SYNC,

            /**
             * Specify the time, the synchronization frame immediately after specified time will be selected instead of the one that corresponds
             * specified time
             */
            NEXT_SYNC,
            /**
             * Specify the time, the synchronization frame immediately before specified time will be selected instead of the one that corresponds
             * specified time
             */
            PREVIOUS_SYNC
        }

        private Mode mode;

        /**
         * timestamp in milliseconds
         */
        private long timeStampMs = 0;

        public SyncFrameTime() {
            this.mode = Mode.CLOSEST_SYNC;
        }

        public SyncFrameTime(long timeStampMs) {
            this.mode = Mode.CLOSEST_SYNC;
            this.timeStampMs = timeStampMs;
        }

        public SyncFrameTime(long timeStampMs, Mode mode) {
            this.mode = mode;
            this.timeStampMs = timeStampMs;
        }

        public long getTimeStampMs() {
            return timeStampMs;
        }

        public Mode getMode() {
            return mode;
        }
    }

    /**
     * Each next function of Iterator returning -1 means this is a frame which NOT expected
     */
    public interface Iterator {
        boolean hasNext();

        long next(MediaExtractor decoder);

        /**
         * Requested time in milliseconds; the FrameCountFrameTime iterator returns 0.
         */
        long getInTimeMs();
    }

    /**
     * Implementations seek the extractor here, before any next call; only FrameCountFrameTime
     * reads videoDurationUs.
     */
    abstract public Iterator createIterator(MediaExtractor decoder, long videoDurationUs);

    public static class SingleFrameTime extends FrameTime {
        private Time time;
        /**
         * Latest sample time seen before the target; starts as the sample that prepare's seek
         * landed on.
         */
        private long lastFrameTimeStamp;
        /**
         * Set by prepare so that the first next reads the sample the seek landed on instead of
         * advancing past it.
         */
        private boolean firstNext = false;
        private boolean hasNext = false;

        public SingleFrameTime() {
            this.time = new Time();
        }

        public SingleFrameTime(Time time) {
            this.time = time;
        }

        public boolean hasNext() {
            return hasNext;
        }

        /**
         * Called while hasNext is true; only the final call returns a real time, and earlier calls
         * return -1. A negative sample time is treated as the end of the stream.
         */
        public long next(MediaExtractor extractor) {
            long ret = -1;
            if (firstNext) {
                firstNext = false;
            } else {
                extractor.advance();
            }

            final long sampleTime = extractor.getSampleTime();
            final long timeUs = time.timeStampMs * 1000;
            switch (time.mode) {
                case PREVIOUS:
                    // Example with target 1000 ms (1,000,000 us) and samples 960000, 993000 and
                    // 1026000: the first two are stored and return -1, then 1026000 ends the walk
                    // and 993000 is returned. If the first sample already reaches the target, the
                    // value prepare stored, which is that same sample, is returned.
                    if (sampleTime >= timeUs || sampleTime < 0) {
                        hasNext = false;
                        ret = lastFrameTimeStamp;
                    } else {
                        hasNext = true;
                        lastFrameTimeStamp = sampleTime;
                    }
                    break;
                case CLOSEST:
                    if (sampleTime >= timeUs || sampleTime < 0) {
                        hasNext = false;
                        // Picks the nearer neighbour. With target 1,000,000, after 993000 and at
                        // 1026000 the distances are 26000 against 7000, so 993000 is returned; at
                        // the end of the stream the stored earlier frame is used.
                        if (sampleTime >= 0 && sampleTime - timeUs < timeUs - lastFrameTimeStamp) {
                            ret = sampleTime;
                        } else {
                            ret = lastFrameTimeStamp;
                        }
                    } else {
                        hasNext = true;
                        lastFrameTimeStamp = sampleTime;
                    }
                    break;
                case NEXT:
                    // Earlier samples return -1; a negative sample time stops the walk and also
                    // returns -1.
                    if (sampleTime >= timeUs) {
                        hasNext = false;
                        ret = sampleTime;
                    } else {
                        hasNext = sampleTime >= 0;
                    }
                    break;
                // Sync modes rely on the seek alone: the first call returns the sample the seek
                // landed on and stops.
                default:
                    hasNext = false;
                    ret = sampleTime;
                    break;
            }
            return ret;

        }

        /**
         * Only NEXT_SYNC and CLOSEST_SYNC get their own seek mode; every frame-accurate mode seeks
         * to the previous sync frame, and next then steps forward toward the target.
         */
        public void prepare(MediaExtractor extractor) {
            final long timeUs = time.timeStampMs * 1000;
            // seek modes: 0 = previous sync, 1 = next sync, 2 = closest sync
            switch (time.mode) {
                case NEXT_SYNC:
                    extractor.seekTo(timeUs, 1);
                    break;
                case CLOSEST_SYNC:
                    extractor.seekTo(timeUs, 2);
                    break;
                case PREVIOUS_SYNC:
                case NEXT:
                case PREVIOUS:
                case CLOSEST:
                default:
                    extractor.seekTo(timeUs, 0);
                    break;
            }
            // Seeds the fallback that PREVIOUS and CLOSEST return when the first sample read is
            // already past the target.
            lastFrameTimeStamp = extractor.getSampleTime();
            Log.i(TAG, String.format("::prepare: lastFrameTimeStamp=%d", lastFrameTimeStamp));
            firstNext = true;
            // Lets the caller make the first next call.
            hasNext = true;
        }

        public long getInTimeMs() {
            return time.timeStampMs;
        }

        @Override
        public Iterator createIterator(MediaExtractor decoder, long videoDurationUs) {
            prepare(decoder);
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return SingleFrameTime.this.hasNext();
                }

                @Override
                public long next(MediaExtractor decoder) {
                    return SingleFrameTime.this.next(decoder);
                }

                @Override
                public long getInTimeMs() {
                    return SingleFrameTime.this.getInTimeMs();
                }
            };
        }
    }

    public static class ConsecutiveFrameTime extends FrameTime {
        private Time startTime = new Time();
        /**
         * Defaults: 8 frames at interval 1, starting at time 0 in CLOSEST_SYNC mode.
         */
        private int numberOfConsecutiveFrames = 8;
        private long lastFrameTimeStamp;
        /**
         * Keeps one of every selectFrameInterval counted frames; it is used as a divisor, so it
         * must not be zero.
         */
        private int selectFrameInterval = 1;
        /**
         * Number of frames reached at or after the start, counting from 1; prepare resets it.
         */
        private int count = 0;
        private boolean firstNext = false;
        /**
         * For CLOSEST mode: 0 until the first frame is decided, -1 when output lags one sample
         * behind the read position, and 1 when next returns the sample just read.
         */
        private int firstFrame;

        public ConsecutiveFrameTime() {

        }

        public ConsecutiveFrameTime(Time startTime) {
            this.startTime = startTime;
        }

        public ConsecutiveFrameTime(Time startTime, int numberOfConsecutiveFrames) {
            this.startTime = startTime;
            this.numberOfConsecutiveFrames = numberOfConsecutiveFrames;
        }

        public ConsecutiveFrameTime(Time startTime, int numberOfConsecutiveFrames, int selectFrameInterval) {
            this.startTime = startTime;
            this.numberOfConsecutiveFrames = numberOfConsecutiveFrames;
            this.selectFrameInterval = selectFrameInterval;
        }

        public boolean hasNext() {
            // Counts 1, 1+interval, 1+2*interval and so on are kept. With 8 frames and interval 2,
            // count runs to 15 and keeps counts 1, 3, through 15; at count 16, 16/2 = 8 ends the
            // run.
            return count / selectFrameInterval < numberOfConsecutiveFrames;
        }

        /**
         * Returns -1 for samples before the start and for counted frames the interval skips.
         * Negative sample times are counted too, so reaching the end of the stream still moves
         * hasNext toward false.
         */
        public long next(MediaExtractor extractor) {
            long ret = -1;
            if (firstNext) {
                firstNext = false;
            } else {
                extractor.advance();
            }

            final long sampleTime = extractor.getSampleTime();
            final long startTimeUs = startTime.timeStampMs * 1000;
            switch (startTime.mode) {
                case PREVIOUS:
                    // && binds tighter than ||. Output lags one sample: once a new sample reaches
                    // the start, the one before it is returned, so the first output is the frame
                    // just before the start. The != test stops the first read, which equals the
                    // value prepare stored, from being counted.
                    if (sampleTime >= startTimeUs && sampleTime != lastFrameTimeStamp || sampleTime < 0) {
                        ++count;
                        ret = lastFrameTimeStamp;
                        lastFrameTimeStamp = sampleTime;
                        if ((count - 1) % selectFrameInterval != 0) {
                            ret = -1;
                        }
                    } else {
                        ret = -1;
                        lastFrameTimeStamp = sampleTime;
                    }
                    break;
                case CLOSEST:
                    if (sampleTime >= startTimeUs || sampleTime < 0) {
                        ++count;
                        switch (firstFrame) {
                            case 0:
                                // Chooses the first output by distance. With start 1,000,000 and
                                // neighbours 993000 and 1026000, 993000 is nearer, so it is
                                // returned and later outputs lag one behind (-1). The equality
                                // case covers a first read already at or past the start with no
                                // earlier frame known, and it takes the current sample.
                                if (sampleTime - startTimeUs < startTimeUs - lastFrameTimeStamp
                                        || sampleTime == lastFrameTimeStamp) {
                                    ret = sampleTime;
                                    firstFrame = 1;
                                } else {
                                    ret = lastFrameTimeStamp;
                                    firstFrame = -1;
                                    lastFrameTimeStamp = sampleTime;
                                }
                                break;
                            case -1:
                                ret = lastFrameTimeStamp;
                                lastFrameTimeStamp = sampleTime;
                                if ((count - 1) % selectFrameInterval != 0) {
                                    ret = -1;
                                }
                                break;
                            case 1:
                            default:
                                ret = sampleTime;
                                if ((count - 1) % selectFrameInterval != 0) {
                                    ret = -1;
                                }
                                break;
                        }
                    } else {
                        ret = -1;
                        lastFrameTimeStamp = sampleTime;
                    }
                    break;

                case NEXT:
                    // Samples before the start return -1 without touching count.
                    if (sampleTime >= startTimeUs || sampleTime < 0) {
                        ++count;
                        ret = sampleTime;
                        if ((count - 1) % selectFrameInterval != 0) {
                            ret = -1;
                        }
                    }
                    break;

                // Sync modes count from the seeked sample onward, with no comparison to the start.
                default:
                    ++count;
                    ret = sampleTime;
                    if ((count - 1) % selectFrameInterval != 0) {
                        ret = -1;
                    }
                    break;

            }
            return ret;
        }

        /**
         * Must run before next, as createIterator ensures; it resets count and the CLOSEST
         * decision so an instance can be walked again from the start.
         */
        public void prepare(MediaExtractor extractor) {
            final long startTimeUs = startTime.timeStampMs * 1000;
            firstFrame = 0;
            count = 0;
            // seek modes: 0 = previous sync, 1 = next sync, 2 = closest sync
            switch (startTime.mode) {
                case NEXT_SYNC:
                    extractor.seekTo(startTimeUs, 1);
                    break;
                case CLOSEST_SYNC:
                    extractor.seekTo(startTimeUs, 2);
                    break;
                case PREVIOUS_SYNC:
                case NEXT:
                case PREVIOUS:
                case CLOSEST:
                default:
                    extractor.seekTo(startTimeUs, 0);
                    break;
            }
            // PREVIOUS and CLOSEST compare the first read against this seeked sample.
            lastFrameTimeStamp = extractor.getSampleTime();
            Log.i(TAG, String.format("::prepare: lastFrameTimeStamp=%d", lastFrameTimeStamp));
            firstNext = true;

        }

        public long getInTimeMs() {
            return startTime.timeStampMs;
        }

        @Override
        public Iterator createIterator(MediaExtractor decoder, long videoDurationUs) {
            prepare(decoder);
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return ConsecutiveFrameTime.this.hasNext();
                }

                @Override
                public long next(MediaExtractor decoder) {
                    return ConsecutiveFrameTime.this.next(decoder);
                }

                @Override
                public long getInTimeMs() {
                    return ConsecutiveFrameTime.this.getInTimeMs();
                }
            };
        }
    }

    public static class FrameCountFrameTime extends FrameTime {
        private int current = 0;
        /**
         * Sync time the iterator last sought; createIterator sets it to -1 to force a seek on the
         * first next.
         */
        private long lastSeekUs = 0;
        /**
         * True once the current sample was rejected, so the following call advances; each new seek
         * clears it so the sync frame itself is checked first.
         */
        private boolean needToAdvance;
        /**
         * startTime and endTime share the unit of videoDurationUs; an endTime outside the range
         * from 0 to the duration, such as the default -1, means up to the end.
         */
        private int numberOfFrame = 10;
        private long startTime = 0;
        private long endTime = -1;
        /**
         * Sync sample time for each of the numberOfFrame targets, filled in by createIterator.
         */
        private List<Long> outputSyncTimes = new ArrayList<>();

        public FrameCountFrameTime() {

        }

        public FrameCountFrameTime(int numberOfFrame) {
            this.numberOfFrame = numberOfFrame;
        }

        public FrameCountFrameTime(int numberOfFrame, long startTime, long endTime) {
            this.numberOfFrame = numberOfFrame;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Shared with the iterator and overwritten with the result of extractor.advance.
         */
        boolean hasNext = true;

        @Override
        public Iterator createIterator(final MediaExtractor extractor, long videoDurationUs) {
            // Example: duration 10,000,000, startTime 0, endTime -1 and numberOfFrame 10 give a
            // totalDuration of 10,000,000.
            long totalDuration = videoDurationUs - startTime;
            if (endTime > 0 && endTime < videoDurationUs) {
                totalDuration = endTime - startTime;
            }
            current = 0;
            extractor.seekTo(startTime, 0);
            outputSyncTimes.clear();
            for (int i = 0; i < numberOfFrame; ++i) {
                // Records the sample a previous-sync seek lands on for each target plus 1: in the
                // example, targets 1, 1,000,001 up to 9,000,001. The long multiplication runs
                // before the division, so the step keeps its precision.
                extractor.seekTo(startTime + i * totalDuration / numberOfFrame + 1, 0);
                outputSyncTimes.add(extractor.getSampleTime());
            }
            lastSeekUs = -1;
            hasNext = true;
            final long finalTotalDuration = totalDuration;
            return new Iterator() {

                @Override
                public boolean hasNext() {
                    return hasNext && current < numberOfFrame;
                }

                @Override
                public long next(MediaExtractor extractor) {
                    // Seeks only when the current target's sync time differs from the last one
                    // sought; targets that share a sync frame carry on from the current position.
                    if (lastSeekUs != outputSyncTimes.get(current)) {
                        lastSeekUs = outputSyncTimes.get(current);
                        // 2 = seek to closest sync frame
                        extractor.seekTo(lastSeekUs, 2);
                        needToAdvance = false;
                    }
                    if (needToAdvance) {
                        // A false return from advance ends the iteration after this call.
                        hasNext = extractor.advance();
                    }
                    long time = extractor.getSampleTime();
                    boolean isSelect = true;
                    // A sample is kept once it reaches target number current. In the example,
                    // current 3 needs a time of at least 3,000,000; earlier samples return -1 and
                    // set needToAdvance.
                    if (time < startTime + finalTotalDuration * current / numberOfFrame) {
                        isSelect = false;
                    }
                    if (isSelect) {
                        current++;
                    } else {
                        needToAdvance = true;
                    }
                    return isSelect ? time : -1;
                }

                @Override
                public long getInTimeMs() {
                    return 0;
                }
            };
        }
    }


}
