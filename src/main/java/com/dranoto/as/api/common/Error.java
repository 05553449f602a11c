/*
 * Marker interface that every engine error type extends.
 */
package com.dranoto.as.api.common;

public interface Error {
}
