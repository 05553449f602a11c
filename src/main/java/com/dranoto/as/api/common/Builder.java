/*
 * Generic factory interface; each BUILDER constant implements create for its own type.
 */
package com.dranoto.as.api.common;

public interface Builder<T> {
    T create();
}
