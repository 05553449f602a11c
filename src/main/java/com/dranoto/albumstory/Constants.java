/*
 * Two shared date-format pattern strings: a default one and a variant containing quoted literal
 * text.
 */
package com.dranoto.albumstory;

public final class Constants {
    public static final String ALBUMSTORY_DATE_FORMAT = "dd MMM yyyy";
    public static final String ALBUMSTORY_DATE_FORMAT_CN = "yyyy'年' MMM d'日'";
}
