/*
 * Marker interface with no members, bounding the error type of CallBack and Result.
 */
package ai.ixritra.internal.common;

public interface Error {
}
