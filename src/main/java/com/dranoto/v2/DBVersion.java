/*
 * Database versions derived from one shared base, so raising VERSION_INCREMENT raises all three;
 * 53 gives 54, 58 and 71.
 */
package com.dranoto.v2;

public interface DBVersion
{
	int VERSION_INCREMENT = 53;

	int DATABASE_VERSION_MEDIA_CLUSTERING_SQ_LITE_HELPER = VERSION_INCREMENT
			+ 1;
	int DATABASE_VERSION_MEDIA_EVENTS_SQ_LITE_HELPER = VERSION_INCREMENT + 5;
	int DATABASE_VERSION_COLLECTION_MEDIA_DESCRIPTOR_DATABASE =
			DATABASE_VERSION_MEDIA_CLUSTERING_SQ_LITE_HELPER + 17;
}
