/*
 * Generic factory whose create() returns a new T.
 */
package ai.ixritra.internal.common;

public interface Builder<T> {
    T create();
}
