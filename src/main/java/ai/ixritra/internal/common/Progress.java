/*
 * Marker interface with no members, bounding the progress type of CallBack.
 */
package ai.ixritra.internal.common;

public interface Progress {
}
