/*
 * Interface for a time span, given as start and end values of type long.
 */
package ai.ixritra.api.common;

public interface PInterval
{
    long getEndTime  ();
    long getStartTime();
}
