/*
 * Receives the thumbnail bitmap extracted for the given path.
 */
package com.dranoto.asset.ixritra.ui.utils;

import android.graphics.Bitmap;

public interface ThumbnailExtractedListener {
  void onThumbnailExtracted(final String path, Bitmap thumbnail);
}
