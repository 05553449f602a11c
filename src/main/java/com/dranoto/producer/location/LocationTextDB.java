/*
 * Keeps a process-wide list pairing media file paths with text strings. The list and the Context
 * are static, so every instance and the static helpers share them. The constructor must run before
 * getLocationTextList, which uses the stored context.
 */
package com.dranoto.producer.location;

import android.content.Context;
import android.location.Geocoder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Deprecated
public class LocationTextDB {
	private static final String TAG = "LocationTextDB";

	private static List<LocationText> locationTextList = new ArrayList<>();
	private static Context context = null;

	public LocationTextDB(Context context) {
		LocationTextDB.context = context;
	}

	public void getLocationTextList() {
		Log.d(TAG, "::getLocationTextList");
		// Drops the previous entries before the list is rebuilt.
		if (locationTextList.size() > 0) {
			locationTextList.clear();
		}
		new Geocoder(context);
		throw null;
	}

	/**
	 * Updates the text of the first entry with the same path, or appends a new entry when none
	 * matches; it returns true in every case.
	 */
	public static boolean setTextListItemTextString(String inMediaFilepath, String inTextString) {
		if (locationTextList.size() > 0) {
			for (int i = 0; i < locationTextList.size(); i++) {
				LocationText currItem = locationTextList.get(i);
				if (currItem.getMediaFilepath().equals(inMediaFilepath) && currItem.getTextString().equals(inTextString)) {
					return true;
				} else if (currItem.getMediaFilepath().equals(inMediaFilepath) && !(currItem.getTextString().equals(inTextString))) {
					currItem.setTextString(inTextString);
					return true;
				}
			}
		}
		Log.i(TAG, "::setTextListItemTextString");
		LocationText newItem = new LocationText();
		newItem.setMediaFilepath(inMediaFilepath);
		newItem.setTextString(inTextString);
		locationTextList.add(newItem);
		return true;
	}

	public static String getTextListItemTextString(String inMediaFilepath) {
		if (locationTextList.size() > 0) {
			for (int i = 0; i < locationTextList.size(); i++) {
				LocationText currItem = locationTextList.get(i);
				// Objects.equals lets a null path match an entry stored with a null path. Null is
				// returned when nothing matches or when the match has no text.
				if (Objects.equals(currItem.getMediaFilepath(), inMediaFilepath)) {
					return currItem.getTextString();
				}
			}
		}
		return null;
	}
}
