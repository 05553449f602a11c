/*
 * Marker interface that every parameter type extends.
 */
package com.dranoto.as.api.common;

public interface Params {
}
