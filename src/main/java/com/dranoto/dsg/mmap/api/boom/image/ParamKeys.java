/*
 * Constant string keys naming picture-show parameters such as the modified-date range, still
 * duration, bucket ids, day, start image URI and the swipe-to-change-layout flag.
 */
package com.dranoto.dsg.mmap.api.boom.image;

public interface ParamKeys {
	String PARAM_NAME_START_MODIFIED_DATE 	= "com.dranoto.dsg.boomkey.picture.start.modified.date";
	String PARAM_NAME_STILL_DURATION 		= "com.dranoto.dsg.boomkey.picture.still.duration";
	String PARAM_NAME_BUCKET_ID 			= "com.dranoto.dsg.boomkey.picture.bucket.id";
	String PARAM_NAME_DAY 					= "com.dranoto.dsg.boomkey.picture.day";
	String PARAM_NAME_START_IMAGE_URI 		= "com.dranoto.dsg.boomkey.picture.start.image.uri";
	String PARAM_NAME_SWIPE_TO_CHANGE_LAYOUT 	= "com.dranoto.dsg.boomkey.picture.swipe.to.change.layout";
	String PARAM_NAME_BUCKET_IDS 				= "com.dranoto.dsg.boomkey.picture.bucket.ids";
	String PARAM_NAME_END_MODIFIED_DATE 		= "com.dranoto.dsg.boomkey.picture.end.modified.date";
}
