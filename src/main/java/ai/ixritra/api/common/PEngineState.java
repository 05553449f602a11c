package ai.ixritra.api.common;

/**
 * These are the values that getCurrentState reports on the layout, render and ixritra engines.
 */
public enum PEngineState
{
    INIT,
    RUNNING,
    PAUSED,
    CANCELED,
    COMPLETED,
    FAILED
}
