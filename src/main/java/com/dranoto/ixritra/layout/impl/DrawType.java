/*
 * Lists two drawing modes, CROP and BOX, as enum constants.
 */
package com.dranoto.ixritra.layout.impl;

public enum DrawType {
    CROP,
    BOX;
}
