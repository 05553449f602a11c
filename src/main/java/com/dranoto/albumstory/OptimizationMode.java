/*
 * Three goals a Config can optimize for, each paired with a book size.
 */
package com.dranoto.albumstory;

public enum OptimizationMode { VALUE, REVENUE, QUALITY }
