package com.dranoto.dsg.mmap.api.util;

/**
 * Contains useful constants for converting between time units.
 */
public interface TimeConstants {
    /**
     * Number of nanoseconds in a microsecond.
     */
    long US_NS = 1000;

    /**
     * Number of nanoseconds in a millisecond.
     */
    long MS_NS = 1000 * US_NS;

    /**
     * Number of microseconds in a millisecond.
     */
    long MS_US = 1000;

    /**
     * Number of nanoseconds in a second.
     */
    long NS = 1000 * MS_NS;

    /**
     * Number of microseconds in a second.
     */
    long US = 1000 * MS_US;

    /**
     * Number of milliseconds in a second.
     */
    long MS = 1000;
}
