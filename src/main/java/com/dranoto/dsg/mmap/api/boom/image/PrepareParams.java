package com.dranoto.dsg.mmap.api.boom.image;

import android.content.Context;
import android.net.Uri;

public class PrepareParams {
	/** Shoot images only from the chosen bucket IDs */
	public String[] bucketIds = { DEFAULT_BUCKET_ID};
	public static String DEFAULT_BUCKET_ID = "Camera";
	public static long DEFAULT_DATE = -1;
	public static long DEFAULT_STIL_DURATION = 3000;
	/** Automatically switch the PictureBox layout to the next one.*/
	public boolean automaticallyChangeTheLayout = true;
	/** The duration value is to be interpreted as the duration that each picture is continuously displayed for before switching to the next one */
	public long stillDuration = DEFAULT_STIL_DURATION;
	
	public Uri startImageUri = null;
	public Context context;

}
