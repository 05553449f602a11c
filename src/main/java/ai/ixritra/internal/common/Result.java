/*
 * Pairs an error with the params that produced it; setters return Result for chaining.
 */
package ai.ixritra.internal.common;

public interface Result<E extends Error, P extends Params> {
    Params getParams();

    Result setParams(P params);

    Error getError();

    Result setError(E error);

}
