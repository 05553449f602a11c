/*
 * Holds a hard-coded build version string that main prints, plus a declared native version query.
 */
package com.dranoto.dsg.mmap.api;

public class Version {

	private static final String TAG = Version.class.getName();

    public static String MAMS_JAR_VERSION = "MAMS_JAR_VERSION_20171011_1804PM";
	
    public static void main(String[] args) {
        System.out.println(MAMS_JAR_VERSION);
    }
    
    native public static String nativeVersion();
}
