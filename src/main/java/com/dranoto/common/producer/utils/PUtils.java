/*
 * Declares an empty utility class that holds no fields or methods.
 */
package com.dranoto.common.producer.utils;

public class PUtils {
}
