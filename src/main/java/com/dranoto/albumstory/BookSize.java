/*
 * Three book sizes, ordered small to large, that a Config pairs with an optimization mode.
 */
package com.dranoto.albumstory;

public enum BookSize {SMALL, MEDIUM, LARGE}
