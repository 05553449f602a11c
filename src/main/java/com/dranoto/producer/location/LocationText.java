/*
 * Mutable pair linking a media file path to a text string. Both start as null, and LocationTextDB
 * keeps these in its list keyed by path.
 */
package com.dranoto.producer.location;

@Deprecated
public class LocationText {
	private String mediaFilepath = null;
	private String textString = null;
	
	public String getTextString() {
		return this.textString;
	}
	
	public void setTextString(String inTextString) {
		this.textString = inTextString;
	}
	
	public String getMediaFilepath() {
		return this.mediaFilepath;
	}
	
	public void setMediaFilepath(String inMediaFilepath) {
		this.mediaFilepath = inMediaFilepath;
	}
}
