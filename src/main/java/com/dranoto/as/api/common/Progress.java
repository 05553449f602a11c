/*
 * Marker interface that every progress type extends.
 */
package com.dranoto.as.api.common;

public interface Progress {
}
