/*
 * Pairs an error with the params that produced it; getError returns the base Error type even
 * though setError takes E.
 */
package com.dranoto.as.api.common;

public interface Result<E extends Error,P extends Params> {
    Error getError();

    Result setError(E error);

    Params getParams();

    Result setParams(P params);
}
