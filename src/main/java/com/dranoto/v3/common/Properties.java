/*
 * Extends java.util.Properties with typed reads: an int parsed from a value, and a rectangle
 * parsed as a golden-ratio grid string; both print the stack trace and return the caller's default
 * when the value is missing or unparsable.
 */
package com.dranoto.v3.common;

public class Properties extends java.util.Properties{
		public int getInt(String key, int defValue){
			int result = defValue;
	        try{
	        	// A missing key makes getProperty return null, which Integer.valueOf rejects with
	        	// NumberFormatException, so the default is returned.
	        	result = Integer.valueOf(getProperty(key));
	        }catch(NumberFormatException e) {
			e.printStackTrace();
	        }
			return result;
	    }
		public float[] getRect(String key, float[] defValue){
			float[] result = defValue;
	        try{
	        	// Any failure, including a missing key or a wrong prefix, returns the passed
	        	// defValue array itself.
	        	return new GoldenRatioGrid(getProperty(key)).getRectFloat();
	        }catch(Exception e) {
			e.printStackTrace();
	        }
			return result;
	    }
	}
