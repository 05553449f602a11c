/*
 * Marker interface with no members, used as the bound for engine and result parameters.
 */
package ai.ixritra.internal.common;

public interface Params {
}
