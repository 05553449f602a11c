/*
 * Text renderer that holds a media path and a pixel buffer. init allocates the buffer and close
 * clears it, so init must run before close because the buffer starts as null.
 */
package com.dranoto.producer.location;

import android.util.Log;

import com.dranoto.dsg.text.CustomTextRenderer;
import com.dranoto.dsg.text.TextRendererFrameParam;

import java.nio.ByteBuffer;
import java.util.Map;

@Deprecated
public class LocationTextRenderer implements CustomTextRenderer {
	private static final String TAG = "LocationTextRenderer";

	private String mediaPath = null;
	private static final int WIDTH = 640;
	// ByteBuffer holding the image data
	private ByteBuffer buffer = null;

	@Override
	public void close() {
		// Release the ByteBuffer
		Log.i(TAG, "LocationTextRenderer: close");
		buffer.clear();
	}

	@Override
	public void init(Map<String, Object> map) {
		// Allocate a 640x640 buffer with 4 bytes per pixel
		Log.i(TAG, "LocationTextRenderer: init");
		// 640 by 640 pixels at 4 bytes each is 1,638,400 bytes, allocated outside the Java heap as
		// a direct buffer.
		this.buffer = ByteBuffer.allocateDirect(WIDTH * WIDTH * 4); //640*640*4 =1638400
	}

	public void setMediaPath(final String inMediaPath) {
		Log.i(TAG, "LocationTextRenderer: setMediaPathAndContext");
		this.mediaPath = inMediaPath;
	}

	@Override
	public TextRendererFrameParam getFrame(TextRendererFrameParam textRendererFrameParam) {
		return null;
	}
}
