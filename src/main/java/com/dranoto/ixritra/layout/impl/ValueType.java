/*
 * Tags a ValueImpl as either a fraction of a parent length or an absolute pixel count.
 */
package com.dranoto.ixritra.layout.impl;

public enum ValueType {
    FACTOR, PIXEL,
}
